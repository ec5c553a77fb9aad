/*
 * Holds start and end as given, with no check of their order.
 */
package events;

/**
 * The range that a refresh hands each RefreshableFragment.
 */
public class IntRange {
    public final int start;
    public final int end;

    public IntRange(int start, int end) {
        this.start = start;
        this.end = end;
    }
}

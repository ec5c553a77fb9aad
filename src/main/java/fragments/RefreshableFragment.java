/*
 * DataFragment implements this, and its setRange ignores the range and repeats the request.
 */
package fragments;

import events.IntRange;

/**
 * A page whose data a refresh asks for again.
 */
public interface RefreshableFragment {
    void setRange(IntRange range);
}

/*
 * Maps a numeric key to a string through one static method. The private constructor keeps the
 * class from being instantiated.
 */
package strings;

/**
 * Stands where the hidden strings are read. It decodes nothing: every key gives the empty string,
 * so values written and read under two different keys still meet.
 */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(long key) {
        return "";
    }
}

/**
 * Coordinates are shorts, so values past ±32767 wrap.
 */
public final class Point {

    public short x;
    public short y;
}

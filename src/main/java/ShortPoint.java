/**
 * A mutable point that casts its int coordinates to short, keeping their low 16 bits.
 */
public final class ShortPoint {

    public short x;
    public short y;

    public ShortPoint(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }
}

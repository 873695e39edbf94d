import javax.microedition.lcdui.Graphics;

/**
 * A role's battle model: its first sequence played round and round.
 */
public final class AnimSprite {
    public ImageEntry entry;
    public short frame;

    public AnimSprite(ImageEntry entry) {
        this.entry = entry;
    }

    public final void paint(Graphics g, int x, int y) {
        entry.draw(g, 0, frame, x, y);
        // Steps one frame every third canvas tick, wrapping at the first sequence's frame count.
        if (GameCore.canvas.frameTick % 3 == 0) {
            frame = (short) ((frame + 1) % entry.frameCounts[0]);
        }
    }
}

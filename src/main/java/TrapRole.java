import javax.microedition.lcdui.Image;

/**
 * A trap (sprite type 5) that rises and sinks: it blocks only while in STATE_SOLID. Its sheet holds
 * two cells side by side, sunk then risen.
 */
public final class TrapRole extends BattleRole {
    public static final byte STATE_OPEN = 0;
    public static final byte STATE_SOLID = 1;
    /** Frames between a rise and a sink. */
    public short period;

    public TrapRole(Image image, int period) {
        // One cell is half the image wide.
        super(image, image.getWidth() / 2, image.getHeight());
        this.period = (short) period;
        spriteType = 5;
        initFrames(0);
        // The body is centred on the sprite's foot, above its position.
        setBodyRect(-width / 2, -height, width, height);
    }

    public final void update() {
        // The trap flips every period frames, so it is open for period frames and solid for period
        // frames; period must be above 0.
        if (GameCore.canvas.frameTick % period == 0) {
            state = state == STATE_SOLID ? STATE_OPEN : STATE_SOLID;
            // The frame index equals the state: cell 0 sunk, cell 1 risen.
            setFrameIndex(state);
        }
    }
}

import javax.microedition.lcdui.Canvas;

/**
 * Turns a raw key code into a game code below 32, the bit it takes in GameScreen's key mask. The
 * arrows and fire keep their MIDP game action numbers; zero means the key does nothing.
 */
public final class GameConfig {
    public static final byte keyConfirm = 16;
    public static final byte keyCancel = 17;
    /** Key 5, which takes off and lands on maps that allow flight. */
    public static final byte keyFly = 18;
    /**
     * The soft keys confirm and cancel. These are fields, so other codes can be set.
     */
    public static int leftSoftKeyCode = -6;
    public static int rightSoftKeyCode = -7;

    public static int mapKey(int keyCode) {
        if (keyCode == leftSoftKeyCode) {
            return keyConfirm;
        }
        if (keyCode == rightSoftKeyCode) {
            return keyCancel;
        }
        switch (keyCode) {
            // Each number key and its listed raw code give the same game code.
            case Canvas.KEY_NUM2:
            case -1:
                return Canvas.UP;
            case Canvas.KEY_NUM4:
            case -3:
                return Canvas.LEFT;
            case Canvas.KEY_NUM6:
            case -4:
                return Canvas.RIGHT;
            case Canvas.KEY_NUM8:
            case -2:
                return Canvas.DOWN;
            case -5:
            case 10:
                return Canvas.FIRE;
            case Canvas.KEY_NUM5:
                return keyFly;
        }
        // Zero tells the caller to ignore the key.
        return 0;
    }
}

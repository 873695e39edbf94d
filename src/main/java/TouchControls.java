import javax.microedition.lcdui.Graphics;

/**
 * Which labels the two touch corners show on a touch screen: 0 none (flying or in a battle
 * turn), 1 the map's menu and talk, 3 confirm and back in a battle choice.
 */
public final class TouchControls {
    public static byte mode = 1;

    public static void setMode(int m) {
        mode = (byte) m;
    }

    public static void draw(Graphics g) {
        if (!GameMIDlet.self.touchScreen || mode == 0) {
            return;
        }
        Screen.drawSoftKeys(g, true, true);
    }
}

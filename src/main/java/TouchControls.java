import javax.microedition.lcdui.Graphics;

/**
 * Whether the two touch corners show their labels (confirm left, back right) on a touch screen:
 * 0 hides them (flying or in a battle turn); 1 on the map and 3 in a battle choice or the shop
 * show them.
 */
public final class TouchControls {
    public static byte mode = 1;

    public static void setMode(int m) {
        mode = (byte) m;
    }

    public static void draw(Graphics g) {
        // On a screen without touch nothing is drawn, whatever the mode. Every mode other than 0
        // shows both labels.
        if (!GameMIDlet.self.touchScreen || mode == 0) {
            return;
        }
        Screen.drawSoftKeys(g, true, true);
    }
}

/*
 * Draws one image with its bottom centre at posX,posY and builds a bounds rectangle from that same
 * point, its height chosen by kind.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemSprite extends BaseSprite {

    public byte kind;
    public short frame;
    private Image image;

    public ItemSprite(Image image) {
        this.image = image;
    }

    public final Rect getBounds() {
        Rect rect = null;
        if (kind == 2) {
            rect = new Rect(posX - 8, posY - 16, 16, 16);
        } else {
            rect = new Rect(posX - 8, posY - 32, 16, 32);
        }
        return rect;
    }

    public final void paint(Graphics g) {
        if (visible && image != null) {
            // Anchor 33 is Graphics.BOTTOM|HCENTER.
            g.drawImage(image, posX, posY, 33);
        }
    }
}

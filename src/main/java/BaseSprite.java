/*
 * Base for drawable objects: a short-typed position and size, a visibility flag that starts true,
 * and abstract paint and bounds methods that each subclass supplies.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseSprite
{
    public short posX;
    public short posY;
    public short width;
    public short height;
    public boolean visible;

    public final void setPosition(int x, int y)
    {
        this.posX = ((short)x);
        this.posY = ((short)y);
    }

    public final void translate(int dx, int dy) {
        // Compound assignment narrows the sum back to short, so coordinates wrap past 32767
        // instead of failing.
        this.posX += dx;
        this.posY += dy;
    }
    public boolean needsRedraw;
    public byte layer;
    public byte state;
    public BaseSprite() {
        this.visible = true;
    }
    
    public abstract void paint(Graphics g);
    
    public abstract Rect getBounds();
}

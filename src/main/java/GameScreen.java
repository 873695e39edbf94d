/*
 * Full-screen canvas base that draws each frame into an off-screen image, copies it to the
 * display, and turns key and corner touches into a bit set of mapped key codes. The constructor
 * fixes a normalized size, stores it in Screen if still unset and sizes the buffer to it; getWidth
 * and getHeight then report that size. Input handlers set bits in pressedKeys and releasedKeys,
 * and takePressedKeys reads and settles them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends Canvas
        {
    public int pressedKeys;
    public int releasedKeys;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private boolean clipPending;
    public Image buffer;
    public int width;
    public int height;

    public GameScreen()
    {
        setFullScreenMode(true);

        if (Screen.checkTouchSupport) {
            if (hasPointerEvents())
                GameMIDlet.self.touchScreen = true;
            else {
                GameMIDlet.self.touchScreen = false;
            }

        }

        this.width = super.getWidth();
        this.height = super.getHeight();

        // Rounds screens up to fixed layouts: width up to 128 becomes 128, with heights below 149
        // raised to 149 and 149 to 159 raised to 160; width 129 to 176 becomes 176 with height at
        // least 208; width exactly 240 gets height at least 320. Example: 176x180 yields 176x208.
        if (this.width <= 128) {
            this.width = 128;
            if (this.height < 149) {
                this.height = 149;
            }
            else if (this.height < 160)
                this.height = 160;
        }
        else if ((this.width > 128) && (this.width <= 176)) {
            this.width = 176;
            if (this.height < 208)
                this.height = 208;
        }
        else if ((this.width > 176) && (this.width == 240) && 
                (this.height < 320)) this.height = 320;

        // Only the first screen built sets Screen's size; later screens keep that value.
        if (Screen.width == 0) {
            Screen.width = ((short)this.width);
        }

        if (Screen.height == 0) {
            Screen.height = ((short)this.height);
        }

        this.buffer = Image.createImage(this.width, this.height);
    }

    public int getWidth()
    {
        return this.width;
    }

    public int getHeight()
    {
        return this.height;
    }
    public void sizeChanged(int w, int h)  {
    }

    public final Graphics getBufferGraphics()
    {
        return this.buffer.getGraphics();
    }

    /**
     * Returns every key pressed since the last call, including ones already released, then removes
     * released keys. Example: a key pressed and released between two calls is reported once, then
     * cleared.
     */
    public final int takePressedKeys() {
        int keys = this.pressedKeys;
        this.pressedKeys &= (this.releasedKeys ^ 0xFFFFFFFF);
        this.releasedKeys = 0;
        return keys;
    }

    public void paint(Graphics g)
    {
        if (this.clipPending) {
            g.clipRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            this.clipPending = false;
        }

        g.drawImage(this.buffer, 0, 0, 20);
    }

    /**
     * Forces a synchronous repaint limited to this rectangle; the clip applies to that one paint
     * only.
     */
    public final void setClip(int clipX, int clipY, int clipWidth, int clipHeight)
    {
        this.clipPending = true;
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
        repaint();
        serviceRepaints();
    }

    /**
     * A mapped code of zero is ignored; code k sets bit 1 << k. Calling takePressedKeys at once
     * applies pending releases of other keys, while this key's own release bit was just cleared.
     */
    public void keyPressed(int keyCode)
    {
        keyCode = GameConfig.mapKey(keyCode);
        if (keyCode != 0) {
            int mask = 1 << keyCode;
            this.pressedKeys |= mask;
            this.releasedKeys &= (mask ^ 0xFFFFFFFF);

            takePressedKeys();
        }
    }

    public void pointerPressed(int x, int y)
    {
        int i = 0;
        // The bottom 40-pixel corners act as soft keys; where both tests match, the right one
        // wins.
        if ((x < 40) && (y > Screen.height - 40)) {
            i = GameConfig.mapKey(GameConfig.leftSoftKeyCode);
        }

        if ((x > Screen.width - 40) && (y > Screen.height - 40)) {
            i = GameConfig.mapKey(GameConfig.rightSoftKeyCode);
        }

        if (i != 0) {
            int mask = 1 << i;
            this.pressedKeys |= mask;
            this.releasedKeys &= (mask ^ 0xFFFFFFFF);

            takePressedKeys();
        }
    }

    public void setFullScreenMode(boolean mode)
    {
        super.setFullScreenMode(mode);
    }

    /**
     * Only records the release; the pressed bit goes at the next takePressedKeys.
     */
    public void keyReleased(int keyCode)
    {
        keyCode = GameConfig.mapKey(keyCode);
        if (keyCode != 0) {
            this.releasedKeys |= 1 << keyCode;
        }
    }

    public void pointerReleased(int x, int y)
    {
        int i = 0;
        if ((x < 40) && (y > Screen.height - 40)) {
            i = GameConfig.mapKey(GameConfig.leftSoftKeyCode);
        }

        if ((x > Screen.width - 40) && (y > Screen.height - 40)) {
            i = GameConfig.mapKey(GameConfig.rightSoftKeyCode);
        }

        if (i != 0) {
            this.releasedKeys |= 1 << i;
        }
    }
}

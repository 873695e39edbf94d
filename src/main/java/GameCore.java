import javax.microedition.lcdui.Graphics;

/**
 * The one canvas and its loop: the front-end menu until state 4, then the in-game screen. Keys
 * are handled between frames, never during one.
 */
public final class GameCore extends GameScreen implements Runnable {
    public static GameCore canvas;
    public static GameMap battle;
    /** 4 once the game has left the front-end menu. */
    public static byte state;
    public MenuScreen menu;
    public InGameScreen gameScreen;
    public ResourceManager resourceManager;
    public int frameTick;
    public int canvasWidth;
    public int canvasHeight;
    public boolean running;
    private final Object lock = new Object();

    public GameCore() {
        canvas = this;
        state = 0;
        canvasWidth = width;
        canvasHeight = height;
        menu = new MenuScreen();
    }

    public void keyPressed(int keyCode) {
        // Key handlers and tick share this lock, so a key is never handled during a frame.
        synchronized (lock) {
            super.keyPressed(keyCode);
            handleKey(GameConfig.mapKey(keyCode));
        }
    }

    public void keyReleased(int keyCode) {
        synchronized (lock) {
            super.keyReleased(keyCode);
            if (state != 4) {
                menu.onKeyReleased(keyCode);
            }
        }
    }

    /** A tap in a bottom corner is the soft key it sets in the mask. */
    public void pointerPressed(int x, int y) {
        synchronized (lock) {
            // Only mask bits this tap newly sets are handled; keys already held are not repeated.
            int before = pressedKeys;
            super.pointerPressed(x, y);
            // Bit 0 is skipped because code 0 means no key.
            for (int key = 1; key < 32; key++) {
                if ((pressedKeys & ~before & (1 << key)) != 0) {
                    handleKey(key);
                }
            }
        }
    }

    private void handleKey(int key) {
        if (key == 0) {
            return;
        }
        if (state != 4) {
            menu.onKeyPressed(key);
        } else if (gameScreen != null) {
            gameScreen.onKey(key);
        }
    }

    /** One frame: the screen's update and draw into the buffer. */
    public final void tick() {
        synchronized (lock) {
            frameTick++;
            Graphics g = getBufferGraphics();
            int keys = takePressedKeys();
            // The menu keeps running after state 4 until the game screen exists.
            if (state != 4 || gameScreen == null) {
                menu.update(g);
            } else {
                gameScreen.update(g, keys);
            }
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // Aims at 70 ms a frame; an overrun frame still sleeps 10 ms. Example: a 25 ms frame
            // sleeps 45.
            long left = 70 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 10 ? left : 10);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * The one canvas and its loop: the front-end menu until state 4, then the in-game screen. Keys
 * pressed are queued and handled at the start of the next frame.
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
    private int[] keyQueue = new int[16];
    private int queued;

    public GameCore() {
        canvas = this;
        state = 0;
        canvasWidth = width;
        canvasHeight = height;
        menu = new MenuScreen();
    }

    public void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        int key = GameConfig.mapKey(keyCode);
        synchronized (keyQueue) {
            if (key != 0 && queued < keyQueue.length) {
                keyQueue[queued++] = key;
            }
        }
    }

    public void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        if (state != 4) {
            menu.onKeyReleased(keyCode);
        }
    }

    /** One frame: the queued keys, then the screen's update and draw into the buffer. */
    public final void tick() {
        frameTick++;
        int[] keys;
        synchronized (keyQueue) {
            keys = new int[queued];
            System.arraycopy(keyQueue, 0, keys, 0, queued);
            queued = 0;
        }
        for (int i = 0; i < keys.length; i++) {
            if (state != 4) {
                menu.onKeyPressed(keys[i]);
            } else if (gameScreen != null) {
                gameScreen.onKey(keys[i]);
            }
        }
        Graphics g = getBufferGraphics();
        if (state != 4 || gameScreen == null) {
            menu.update(g);
        } else {
            gameScreen.update(g, pressedKeys);
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            long left = 70 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 10 ? left : 10);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}

/*
 * Reads the application properties into public flags when the phone builds the MIDlet, then on
 * start creates one GameCore canvas, shows it and runs it on its own thread. startApp can run
 * again after a pause, and its null checks keep it to one canvas and one thread. stopThread clears
 * the canvas's running flag and forgets the thread, so a later startApp would start a new one. The
 * static self gives other code the running instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The class the phone starts. Flags come from the application properties (JAD or manifest); a
 * property left out keeps the plain default.
 */
public final class GameMIDlet extends MIDlet {
    /**
     * Set in the constructor, so it points at the instance once the phone has created it.
     */
    public static GameMIDlet self;
    public String phonemodel = "";
    public boolean useStart = true;
    public boolean allowMusic = true;
    public boolean playMusic;
    public boolean debug;
    public boolean cutSpLibImg;
    public byte imgType;
    public boolean collisionBetweenRoles = true;
    public boolean unloadBeforeBattle;
    public boolean touchScreen;
    public GameCore gameCore;
    private Thread thread;

    public GameMIDlet() {
        self = this;
        phonemodel = property("phonemodel", phonemodel);
        useStart = flag("useStart", useStart);
        allowMusic = flag("allowMusic", allowMusic);
        cutSpLibImg = flag("cutSpLibImg", cutSpLibImg);
        // A missing property gives 0, and the parsed int is narrowed to a byte. A value that is
        // not a number throws NumberFormatException out of the constructor.
        imgType = (byte) Integer.parseInt(property("imgType", "0"));
        collisionBetweenRoles = flag("collisionBetweenRoles", collisionBetweenRoles);
        unloadBeforeBattle = flag("unloadBeforeBattle", unloadBeforeBattle);
    }

    private String property(String name, String def) {
        String value = getAppProperty(name);
        return value == null ? def : value.trim();
    }

    /**
     * Only the exact text "true", after trimming, gives true. Any other value, such as "TRUE" or
     * "1", gives false, and a missing property falls back to def.
     */
    private boolean flag(String name, boolean def) {
        return property(name, def ? "true" : "false").equals("true");
    }

    protected void startApp() throws MIDletStateChangeException {
        // Loading starts only when the canvas is first built, so a resume after pauseApp does not
        // restart it.
        if (gameCore == null) {
            gameCore = new GameCore();
            gameCore.menu.startLoading();
        }
        Display.getDisplay(this).setCurrent(gameCore);
        if (thread == null) {
            // running is set before start, so it is already true when the new thread begins.
            gameCore.running = true;
            thread = new Thread(gameCore);
            thread.start();
        }
    }

    protected void pauseApp() {
    }

    /** Ends the loop thread; the canvas stays as it is. */
    public final void stopThread() {
        if (gameCore != null) {
            gameCore.running = false;
        }
        thread = null;
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        stopThread();
        notifyDestroyed();
    }
}

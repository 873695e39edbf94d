/**
 * Test helper: the game as GameMIDlet joins it, headless and without the loop thread, so a test
 * steps the frames itself.
 */
public final class TestGame {
    /**
     * NUM5 equals MIDP's Canvas.KEY_NUM5. The negative values are device-specific codes and are
     * not defined by MIDP.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, NUM5 = 53;
    public static GameMIDlet midlet;
    public static GameCore core;

    /** A fresh MIDlet and canvas on empty record stores, with the menu's loading finished. */
    public static GameCore start() throws Exception {
        // Clearing the record stores and properties keeps saves and settings from earlier tests
        // out of this one.
        MicroEmuHeadless.resetRecordStores();
        MicroEmuHeadless.APP_PROPERTIES.clear();
        midlet = new GameMIDlet();
        org.microemu.MIDletBridge.setCurrentMIDlet(midlet);
        core = new GameCore();
        midlet.gameCore = core;
        core.menu.startLoading();
        // Waits for up to 5 seconds; a timeout is not reported here.
        for (int i = 0; i < 500 && !core.menu.loadDone; i++) {
            Thread.sleep(10);
        }
        return core;
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            core.tick();
        }
    }

    /** A press and release with the frame between them. */
    public static void press(int keyCode) {
        core.keyPressed(keyCode);
        // The tick between press and release makes the game see the key held for one frame.
        core.tick();
        core.keyReleased(keyCode);
    }

    /** From the logo through the sound prompt (music off) and the intro to the main menu. */
    public static void toMainMenu() {
        for (int i = 0; i < 200 && core.menu.state != MenuScreen.STATE_MAIN_MENU; i++) {
            if (core.menu.state == MenuScreen.STATE_SOUND_PROMPT || core.menu.state == MenuScreen.STATE_START_ANIM) {
                // SOFT2 declines music at the sound prompt and skips the intro. The bound of 200
                // ticks keeps a stuck menu from hanging the test.
                press(SOFT2);
            }
            core.tick();
        }
    }

    /** 开始旅程 and the story through to the first stage. */
    public static GameMap newGame() throws Exception {
        start();
        toMainMenu();
        press(FIRE);
        // FIRE stays held for up to 400 ticks, until the game screen exists.
        core.keyPressed(FIRE);
        for (int i = 0; i < 400 && core.gameScreen == null; i++) {
            core.tick();
        }
        core.keyReleased(FIRE);
        return GameCore.battle;
    }
}

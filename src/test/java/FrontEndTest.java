/*
 * Drives the menu front end under headless MicroEmu: logo, sound prompt, intro animation, main
 * menu, help, settings, about, story and exit. Most tests start through TestGame.start, feed key
 * presses and frame steps, then read MenuScreen fields for state, cursor indices and scroll
 * offsets. Two tests build GameMIDlet themselves: one calls startApp and polls the real loop
 * thread with sleeps, the other creates GameCore, starts loading and calls tick by hand.
 * Application properties a test sets are cleared after it, so later tests see the defaults.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.junit.After;
import org.junit.Test;

public class FrontEndTest {
    /**
     * Short aliases for the TestGame key codes, so key sequences written as arrays stay readable.
     */
    private static final int L = TestGame.LEFT, R = TestGame.RIGHT, U = TestGame.UP, D = TestGame.DOWN,
            F = TestGame.FIRE, S1 = TestGame.SOFT1, S2 = TestGame.SOFT2;

    /**
     * APP_PROPERTIES is static, so "allowMusic" and "useStart" set by one test would otherwise
     * carry into every test after it.
     */
    @After
    public void clearProperties() { MicroEmuHeadless.APP_PROPERTIES.clear(); }

    private static MenuScreen menu() { return TestGame.core.menu; }

    /**
     * Presses the keys in array order, one TestGame.press call for each.
     */
    private static void pressAll(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            TestGame.press(keys[i]);
        }
    }

    /**
     * Sends the press and the release straight to GameCore with n frames stepped between them, so
     * code that acts while a key is down, such as scrolling, sees the key for all n frames.
     */
    private static void hold(int key, int n) {
        TestGame.core.keyPressed(key);
        TestGame.frames(n);
        TestGame.core.keyReleased(key);
    }

    /**
     * Filler text of n one-character lines, long enough to overflow the screen so the help and
     * about pages have room to scroll.
     */
    private static String[] lines(int n) {
        String[] s = new String[n];
        Arrays.fill(s, "x");
        return s;
    }

    @Test
    public void startAppRunsTheLoopFromLogoToSoundPrompt() throws Exception {
        MicroEmuHeadless.setUp();
        // Clears the record stores so a save left by another test cannot change the menu.
        MicroEmuHeadless.resetRecordStores();
        GameMIDlet midlet = new GameMIDlet();
        // The MIDlet is registered as current in MicroEmu before startApp runs.
        org.microemu.MIDletBridge.setCurrentMIDlet(midlet);
        midlet.startApp();
        GameCore core = midlet.gameCore;
        try {
            // startApp must publish this core as the static canvas.
            assertSame(core, GameCore.canvas);
            assertEquals(MenuScreen.STATE_LOGO, core.menu.state);
            // The loop runs on its own thread, so the test polls for up to 500 sleeps of 10 ms,
            // about 5 s, for the sound prompt.
            for (int i = 0; i < 500 && core.menu.state != MenuScreen.STATE_SOUND_PROMPT; i++) {
                Thread.sleep(10);
            }
            assertSame(core, Display.getDisplay(midlet).getCurrent());
            assertEquals(MenuScreen.STATE_SOUND_PROMPT, core.menu.state);
            assertTrue(core.menu.loadDone);
        } finally {
            // Stopping in finally keeps the loop thread from running on into other tests when an
            // assertion fails.
            midlet.stopThread();
        }
        // The 200 ms pause lets any frame already in progress finish; after it, frameTick must not
        // change over another 300 ms, which shows the loop has stopped.
        Thread.sleep(200);
        int tick = core.frameTick;
        Thread.sleep(300);
        assertEquals(tick, core.frameTick);
    }

    @Test
    public void yesTurnsMusicOnAndTheIntroPlaysIntoTheMainMenu() throws Exception {
        TestGame.start();
        // Steps at most 100 frames waiting for the prompt, so a broken logo fails the assertions
        // instead of hanging.
        for (int i = 0; i < 100 && menu().state != MenuScreen.STATE_SOUND_PROMPT; i++) {
            TestGame.frames(1);
        }
        // The prompt ignores keys for a while after it appears (see the next test), so 20 frames
        // pass before the answer.
        TestGame.frames(20);
        TestGame.press(S1);
        assertTrue(GameMIDlet.self.playMusic);
        assertEquals(MenuScreen.STATE_START_ANIM, menu().state);
        ImageEntry intro = menu().startAnimation.animation;
        // The intro's first sequence has 3 frames, so the highest animFrame seen while it plays
        // should be 2.
        assertEquals(3, intro.frameCounts[0]);
        assertNotNull(intro.images[0]);
        int lastSeen = 0, frames = 0;
        // Bounded to 200 frames; lastSeen keeps the highest intro frame reached before the menu
        // takes over.
        while (frames < 200 && menu().state == MenuScreen.STATE_START_ANIM) {
            TestGame.frames(1);
            frames++;
            lastSeen = Math.max(lastSeen, menu().startAnimation.animFrame);
        }
        assertEquals(MenuScreen.STATE_MAIN_MENU, menu().state);
        assertEquals(2, lastSeen);
    }

    @Test
    public void soundPromptWaitsForItsBoxThenNoAndFireSkipsTheIntro() throws Exception {
        TestGame.start();
        // Even with the prompt's box size and delay set to zero, the first S2 straight after the
        // prompt appears is ignored.
        MenuScreen.promptWidth = 0;
        MenuScreen.promptHeight = 0;
        MenuScreen.promptDelay = 0;
        for (int i = 0; i < 100 && menu().state != MenuScreen.STATE_SOUND_PROMPT; i++) {
            TestGame.frames(1);
        }
        // Forced on so the later assertion shows that the No answer turned music off.
        GameMIDlet.self.playMusic = true;
        TestGame.press(S2);
        assertEquals(MenuScreen.STATE_SOUND_PROMPT, menu().state);
        TestGame.frames(20);
        TestGame.press(S2);
        assertFalse(GameMIDlet.self.playMusic);
        assertEquals(MenuScreen.STATE_START_ANIM, menu().state);
        // Fire during the intro jumps to the main menu and leaves animFrame on the last frame, 2.
        TestGame.press(F);
        assertEquals(MenuScreen.STATE_MAIN_MENU, menu().state);
        assertEquals(2, menu().startAnimation.animFrame);
    }

    @Test
    public void withoutMusicAndIntroTheLogoLeadsStraightToTheMenu() throws Exception {
        MicroEmuHeadless.resetRecordStores();
        // With music and the intro both switched off, the intro is never loaded and the settings
        // item is dropped from the main menu.
        MicroEmuHeadless.APP_PROPERTIES.put("allowMusic", "false");
        MicroEmuHeadless.APP_PROPERTIES.put("useStart", "false");
        // Built by hand with no loop thread: loading is polled through loadDone and frames are run
        // by calling tick directly.
        GameMIDlet midlet = new GameMIDlet();
        org.microemu.MIDletBridge.setCurrentMIDlet(midlet);
        GameCore core = new GameCore();
        midlet.gameCore = core;
        core.menu.startLoading();
        // Polls for up to about 5 s so loading finishes before ticking.
        for (int i = 0; i < 500 && !core.menu.loadDone; i++) {
            Thread.sleep(10);
        }
        // At most 50 ticks while the logo shows; the state must reach the main menu within them.
        for (int i = 0; i < 50 && core.menu.state == MenuScreen.STATE_LOGO; i++) {
            core.tick();
        }
        assertEquals(MenuScreen.STATE_MAIN_MENU, core.menu.state);
        assertNull(core.menu.startAnimation);
        assertNotNull(core.menu.menuImage);
        assertFalse(Arrays.asList(core.menu.currentMenuItems).contains("游戏设置"));
        // Without music the settings screen is left with its back item alone.
        assertArrayEquals(new String[] { "返回" }, core.menu.settingsItems);
    }

    @Test
    public void mainMenuCyclesAndSkipsContinueWithoutSave() throws Exception {
        TestGame.start();
        TestGame.toMainMenu();
        // Indices match the six items checked in the exit test: going right from 0, index 1
        // (continue) is skipped with no save and 5 wraps to 0; going left, 0 wraps to 5 and 2
        // jumps over 1 to 0.
        int[] right = { 2, 3, 4, 5, 0 };
        for (int i = 0; i < right.length; i++) {
            TestGame.press(R);
            assertEquals(right[i], menu().menuIndex);
        }
        int[] left = { 5, 4, 3, 2, 0 };
        for (int i = 0; i < left.length; i++) {
            TestGame.press(L);
            assertEquals(left[i], menu().menuIndex);
        }
        // With a save, one press right from index 0 lands on the continue item.
        menu().hasSave = true;
        TestGame.press(R);
        assertEquals("继续旅程", menu().currentMenuItems[menu().menuIndex]);
    }

    @Test
    public void helpDirectoryPagesAndScrolling() throws Exception {
        TestGame.start();
        TestGame.toMainMenu();
        // Index 2 is help; helpTopic 7 marks the directory rather than one of the 6 topic pages.
        pressAll(new int[] { R, F });
        assertEquals(MenuScreen.STATE_HELP, menu().state);
        assertEquals(6, menu().helpTopics.length);
        assertEquals(7, menu().helpTopic);
        // The directory cursor moves down from 0 to 2; S2 on a page returns to the directory.
        pressAll(new int[] { D, D, F });
        assertEquals(2, menu().helpTopic);
        TestGame.press(S2);
        assertEquals(7, menu().helpTopic);
        // From 2, three presses up go 1, 0, then wrap to 5; from 5 one press down wraps to 0.
        pressAll(new int[] { U, U, U, F });
        assertEquals(5, menu().helpTopic);
        pressAll(new int[] { S2, D, F });
        assertEquals(0, menu().helpTopic);
        // The default text of page 0 fits, so holding down leaves the offset at 0.
        hold(D, 10);
        assertEquals(0, menu().helpScrollY);
        menu().helpPage1Lines = lines(40);
        int fh = DrawUtil.font.getHeight();
        hold(D, 300);
        assertTrue(menu().helpScrollY < 0);
        // The text starts fh + 5 from the top; with 40 lines the bottom must stop inside the last
        // 10 px of the screen, so scrolling halts once the end is in view.
        int bottom = fh + 5 + fh * 40 + menu().helpScrollY;
        assertTrue(bottom <= Screen.height && bottom > Screen.height - 10);
        // Holding up for 300 frames returns to 0 and goes no further.
        hold(U, 300);
        assertEquals(0, menu().helpScrollY);
        TestGame.press(S2);
        assertEquals(7, menu().helpTopic);
        TestGame.press(S2);
        assertEquals(MenuScreen.STATE_MAIN_MENU, menu().state);
    }

    /** Another page opens at its top, whatever the page before was scrolled to. */
    @Test
    public void helpPageOpensAtItsTop() throws Exception {
        TestGame.start();
        TestGame.toMainMenu();
        // Help, then Fire on the directory's first entry opens topic 0 straight away.
        pressAll(new int[] { R, F, F });
        menu().helpPage1Lines = lines(40);
        hold(D, 5);
        assertTrue(menu().helpScrollY < 0);
        pressAll(new int[] { S2, D, F });
        assertEquals(1, menu().helpTopic);
        // Sampled on the freshly opened topic 1, before S2 twice leaves to the main menu.
        short y = menu().helpScrollY;
        pressAll(new int[] { S2, S2 });
        assertEquals(0, y);
    }

    @Test
    public void settingsFlipMusicAndGoBack() throws Exception {
        TestGame.start();
        TestGame.toMainMenu();
        // Index 3 is settings; its first item flips music.
        pressAll(new int[] { R, R, F });
        boolean music = GameMIDlet.self.playMusic;
        TestGame.press(F);
        assertEquals(!music, GameMIDlet.self.playMusic);
        // S1 flips it back as well.
        TestGame.press(S1);
        assertEquals(music, GameMIDlet.self.playMusic);
        // The second item returns to the main menu with music unchanged.
        pressAll(new int[] { D, F });
        assertEquals(MenuScreen.STATE_MAIN_MENU, menu().state);
        assertEquals(music, GameMIDlet.self.playMusic);
        // Fire reopens the item under the cursor; S2 must bring the state back to the main menu.
        pressAll(new int[] { F, S2 });
        assertEquals(MenuScreen.STATE_MAIN_MENU, menu().state);
    }

    @Test
    public void aboutShowsTheLinesFromMpsAndScrolls() throws Exception {
        TestGame.start();
        TestGame.toMainMenu();
        // Index 4 is the about page; its first two lines come from the game's resource text.
        pressAll(new int[] { R, R, R, F });
        assertEquals(MenuScreen.STATE_ABOUT, menu().state);
        assertEquals("武侠传奇", menu().aboutUsLines[0]);
        assertEquals("版本 1.0", menu().aboutUsLines[1]);
        // The two default lines fit, so holding down does not scroll.
        hold(D, 10);
        assertEquals(0, menu().aboutScrollY);
        menu().aboutUsLines = lines(40);
        hold(D, 10);
        assertTrue(menu().aboutScrollY < 0);
        hold(U, 300);
        assertEquals(0, menu().aboutScrollY);
        TestGame.press(S2);
        assertEquals(MenuScreen.STATE_MAIN_MENU, menu().state);
    }

    @Test
    public void newGameStoryScrollsFasterWhenHeldThenStageOneLoads() throws Exception {
        // Kept to prove that starting a game builds a new map.
        GameMap oldMap = GameCore.battle;
        TestGame.start();
        TestGame.toMainMenu();
        TestGame.press(F);
        assertEquals(MenuScreen.STATE_STORY, menu().state);
        assertEquals("大宋年间,江湖动荡。", menu().storyLines[0]);
        int y = menu().storyY;
        TestGame.frames(1);
        // The story rises 3 px a frame; one frame with Down held moves it 33 px.
        assertEquals(y - 3, menu().storyY);
        hold(D, 1);
        assertEquals(y - 33, menu().storyY);
        // Up to 300 frames for the story to end and GameCore to enter state 4, the stage with its
        // two-member party.
        for (int i = 0; i < 300 && GameCore.state != 4; i++) {
            TestGame.frames(1);
        }
        assertEquals(4, GameCore.state);
        assertNotSame(oldMap, GameCore.battle);
        assertEquals(2, Screen.partyRoles.length);
        assertNotNull(GameCore.battle.leader);
        assertNotNull(TestGame.core.gameScreen);
    }

    /** FAULT: a tap released before the frame handles its press stays held in MenuScreen. */
    @Test
    public void aTappedFireDoesNotKeepTheStoryFast() throws Exception {
        TestGame.start();
        TestGame.toMainMenu();
        // Press and release both land before any frame is run.
        TestGame.core.keyPressed(F);
        TestGame.core.keyReleased(F);
        TestGame.frames(2);
        assertEquals(MenuScreen.STATE_STORY, menu().state);
        int y = menu().storyY;
        TestGame.frames(1);
        // One frame after the story opens must move it only the normal 3 px.
        assertEquals(y - 3, menu().storyY);
    }

    @Test
    public void exitDestroysTheAppAndNoExtraItemWhenMpsLeavesItEmpty() throws Exception {
        TestGame.start();
        TestGame.toMainMenu();
        // With an empty extra label, the main menu holds exactly these six items.
        assertEquals("", menu().addMenuLabel);
        assertEquals(Arrays.asList(new String[] { "开始旅程", "继续旅程", "游戏帮助", "游戏设置", "关于我们", "退出游戏" }),
                Arrays.asList(menu().currentMenuItems));
        // Left from index 0 wraps to the last item, exit.
        TestGame.press(L);
        assertEquals("退出游戏", menu().currentMenuItems[menu().menuIndex]);
        // Set first so the assertion shows that choosing exit cleared it.
        TestGame.core.running = true;
        TestGame.press(F);
        assertFalse(TestGame.core.running);
        // MicroEmu's MIDlet keeps a private destroyed flag, read by reflection to see that the app
        // was destroyed.
        java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(TestGame.midlet));
    }
}

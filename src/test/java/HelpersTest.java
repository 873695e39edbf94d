/*
 * Checks helper classes one at a time: the strip drawing of RotatedDrawer, ItemSprite bounds,
 * ItemList conversion, ImageCache reuse and the key bitmask GameCore builds from key and pointer
 * events. Drawing is checked by rendering into offscreen MicroEmu images and reading pixels back
 * with getRGB. Key tests read pressedKeys directly and through takePressedKeys, the poll at which
 * pending releases take effect.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class HelpersTest {
    /**
     * Mask bits for the confirm and cancel keys, at the positions GameConfig gives.
     */
    private static final int CONFIRM = 1 << GameConfig.keyConfirm, CANCEL = 1 << GameConfig.keyCancel;

    @Test
    public void rotatedDrawerShiftsEachStripAlongTheSineWave() throws Exception {
        MicroEmuHeadless.setUp();
        // The constructor runs once before the static drawRotated call; the instance is not used
        // otherwise.
        new RotatedDrawer();
        Image src = Image.createImage(80, 20);
        Graphics sg = src.getGraphics();
        // A white 80x20 source with one red column at x 40, so each strip's shift shows as where
        // its red pixel lands.
        sg.setColor(0xFFFFFF);
        sg.fillRect(0, 0, 80, 20);
        sg.setColor(0xFF0000);
        sg.fillRect(40, 0, 1, 20);
        Image dst = Image.createImage(160, 40);
        Graphics g = dst.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 160, 40);
        // From angle 90, 20 strips of 1 px, amplitude 80 / 4 falling by 1 a strip.
        RotatedDrawer.drawRotated(g, 1, 4, 0, src, 40, 10, 1, 1, 10, 0);
        int[] row = new int[160];
        for (int i = 0; i < 20; i++) {
            dst.getRGB(row, 0, 160, 0, 10 + i, 160, 1);
            int red = -1;
            for (int x = 0; x < 160; x++) {
                // Keeps the last red pixel in the row; a row with none leaves -1 and fails the
                // check.
                if ((row[x] & 0xFFFFFF) == 0xFF0000) {
                    red = x;
                }
            }
            // The angle steps 19 degrees a strip from 90 and the amplitude is 20 - i around x 80;
            // strip 1 gives floor(19 * sin 109°) = 17, so red near x 97, within 1 px.
            int angle = 90 + i * 19;
            int expected = (int) Math.floor((20 - i) * Math.sin(Math.toRadians(angle)));
            assertTrue("strip " + i + " at " + red + " not " + (80 + expected), Math.abs(red - 80 - expected) <= 1);
        }
    }

    @Test
    public void itemSpriteBoundsByKind() throws Exception {
        MicroEmuHeadless.setUp();
        ItemSprite s = new ItemSprite(null);
        s.setPosition(50, 70);
        Rect r = s.getBounds();
        // At position (50, 70) the box is 16 wide and 32 tall, left 42 = 50 - 8 and top 38 = 70 -
        // 32.
        assertArrayEquals(new int[] { 42, 38, 16, 32 }, new int[] { r.left, r.top, r.width, r.height });
        s.kind = 2;
        r = s.getBounds();
        // Kind 2 halves the height to 16 and keeps the bottom at 70, so the top is 54.
        assertEquals(54, r.top);
        assertEquals(16, r.height);
    }

    @Test
    public void itemListGivesBytesOrEquipmentAndNullWhenEmpty() throws Exception {
        MicroEmuHeadless.setUp();
        ItemList list = new ItemList();
        // An empty list gives null from both conversions, not an empty array.
        assertNull(list.toByteArray());
        assertNull(list.toItemArray());
        list.addValue(3);
        list.addValue(200);
        // 200 does not fit a signed byte and comes out as 200 - 256 = -56.
        assertArrayEquals(new byte[] { 3, -56 }, list.toByteArray());
        ItemList items = new ItemList();
        Equipment e = new Equipment(2);
        items.addItem(e);
        Equipment[] out = items.toItemArray();
        assertEquals(1, out.length);
        assertSame(e, out[0]);
    }

    @Test
    public void imageCacheKeepsOneEntryPerName() throws Exception {
        TestGame.start();
        ImageEntry a = ImageCache.loadEntry("npc1", "/role/");
        assertNotNull(a.sequences);
        assertNotNull(a.images[0]);
        int n = ImageCache.entries.length;
        // The same name returns the same object and the cache does not grow.
        assertSame(a, ImageCache.loadEntry("npc1", "/role/"));
        assertEquals(n, ImageCache.entries.length);
        ImageEntry b = ImageCache.loadEntry("npc2", "/role/");
        assertNotSame(a, b);
        // A new name adds its own entry.
        assertEquals("npc2", b.name);
    }

    @Test
    public void keyMaskHoldsMappedKeysUntilReleased() throws Exception {
        GameCore core = TestGame.start();
        core.keyPressed(TestGame.UP);
        core.keyPressed(TestGame.FIRE);
        // UP maps to bit 1 and FIRE to bit 8.
        assertEquals((1 << 1) | (1 << 8), core.pressedKeys);
        core.keyReleased(TestGame.UP);
        // Releasing UP leaves its bit set for this poll; it is gone from the one after.
        assertEquals("a release waits for the next poll", (1 << 1) | (1 << 8), core.takePressedKeys());
        // Key 99 is not mapped and sets no bit.
        core.keyPressed(99);
        core.keyReleased(99);
        assertEquals(1 << 8, core.takePressedKeys());
        // A key still held keeps its bit across polls.
        assertEquals(1 << 8, core.takePressedKeys());
        core.keyPressed(TestGame.SOFT1);
        // SOFT1 sets the confirm bit.
        assertEquals((1 << 8) | CONFIRM, core.pressedKeys);
        core.keyReleased(TestGame.FIRE);
        core.keyReleased(TestGame.SOFT1);
        // The first poll after both releases still reports them; the second returns 0.
        core.takePressedKeys();
        assertEquals(0, core.takePressedKeys());
    }

    @Test
    public void bottomCornerTapsSetTheSoftKeyBits() throws Exception {
        GameCore core = TestGame.start();
        int bottom = Screen.height - 5;
        // A tap near the bottom-left corner sets the confirm bit; release plus a poll clears it.
        core.pointerPressed(5, bottom);
        assertEquals(CONFIRM, core.pressedKeys);
        core.pointerReleased(5, bottom);
        core.takePressedKeys();
        assertEquals(0, core.pressedKeys);
        // The bottom-right corner sets the cancel bit.
        core.pointerPressed(Screen.width - 5, bottom);
        assertEquals(CANCEL, core.pressedKeys);
        core.pointerReleased(Screen.width - 5, bottom);
        core.takePressedKeys();
        // Taps at the bottom middle or top-left set no bit.
        core.pointerPressed(Screen.width / 2, bottom);
        core.pointerPressed(5, 5);
        assertEquals(0, core.pressedKeys);
    }

    /** A bottom-left tap reaches the screens' key queue as the left soft key, not only the mask. */
    @Test
    public void bottomLeftTapAnswersTheSoundPromptLikeTheLeftSoftKey() throws Exception {
        GameCore core = TestGame.start();
        // Calls tick directly, at most 100 times, until the sound prompt shows.
        for (int i = 0; i < 100 && core.menu.state != MenuScreen.STATE_SOUND_PROMPT; i++) {
            core.tick();
        }
        // The prompt needs these frames before it takes an answer.
        TestGame.frames(20);
        core.pointerPressed(5, Screen.height - 5);
        // A tick between press and release lets the frame see the tap as a press.
        core.tick();
        core.pointerReleased(5, Screen.height - 5);
        assertEquals(MenuScreen.STATE_START_ANIM, core.menu.state);
        assertTrue(GameMIDlet.self.playMusic);
    }
}

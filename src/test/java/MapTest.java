/*
 * Tests the first stage's map after a new game: collision with rectangles and map edges, view
 * clamping, followers on the leader's trail, NPC wandering, scripted events run through runEvent,
 * encounter battles, flight and traps. Each test starts a fresh game through TestGame.newGame and
 * keeps its map and leader. Movement comes from holding keys over frames, and positions,
 * directions and modes are read from BattleRole fields. Screen.boughtFly is static and is reset
 * after each test.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class MapTest {
    private GameMap map;
    private BattleRole leader;

    private void begin() throws Exception {
        map = TestGame.newGame();
        leader = map.leader;
    }

    @After
    public void unbuy() {
        // Static, so a test that buys flight would let every later test fly.
        Screen.boughtFly = false;
    }

    /** Holds the key for the frames, then lets it go. */
    private void walk(int key, int frames) {
        TestGame.core.keyPressed(key);
        TestGame.frames(frames);
        TestGame.core.keyReleased(key);
        // One more frame after the release so its effect is applied.
        TestGame.frames(1);
    }

    /**
     * Directions used here: 1 up, 2 left, 3 right, matching the key then walked.
     */
    private void place(int x, int y, int dir) {
        leader.setPosition(x, y);
        leader.setDirection(dir);
        // Run after the position and direction are set; pathPoints is what followers are checked
        // against.
        leader.recordPath();
    }

    @Test
    public void newGameReachesTheFirstStageWithTheParty() throws Exception {
        begin();
        assertEquals(4, GameCore.state);
        assertEquals(1, ResourceManager.stage);
        assertEquals(2, Screen.partyRoles.length);
        for (int i = 0; i < 2; i++) {
            PlayerRole r = (PlayerRole) Screen.partyRoles[i];
            // The party holds roles 1 and 2 with team indices 1 and 2, each with its animation.
            assertEquals(i + 1, r.roleId);
            assertEquals(i + 1, r.teamIndex);
            assertNotNull(r.animation);
            assertTrue(Screen.isPartyMember(r));
        }
        assertSame(Screen.partyRoles[0], leader);
        // The leader starts at (240, 440).
        assertEquals(240, leader.posX);
        assertEquals(440, leader.posY);
        assertNotNull(Skill.heroProgress[1]);
    }

    @Test
    public void walkingStopsAtARectangleAndSlidesRoundItsCorner() throws Exception {
        begin();
        place(200, 250, 1);
        walk(TestGame.UP, 40);
        // The house is 180..300 wide and ends at y 170: the body stops just below it.
        int top = leader.posY + leader.bodyRect.top;
        assertEquals(200, leader.posX);
        // Steps are whole moveSpeed moves, so the body can stop up to one step short of the edge
        // at 170.
        assertTrue(top >= 170 && top < 170 + leader.moveSpeed);
        // Two pixels over the left corner the leader slides left round it and goes on up.
        place(174, 200, 1);
        walk(TestGame.UP, 30);
        assertTrue(leader.posX < 174);
        assertTrue(leader.posY + leader.bodyRect.top < 170);
    }

    @Test
    public void theMapEdgeAndTheViewHoldTheLeaderInside() throws Exception {
        begin();
        place(20, 440, 2);
        walk(TestGame.LEFT, 20);
        // The leader's left edge, posX minus half the width, stays at 0 or more and the view stays
        // at the left edge.
        assertTrue(leader.posX - leader.width / 2 >= 0);
        assertEquals(0, map.viewX);
        place(470, 440, 3);
        walk(TestGame.RIGHT, 20);
        int x = leader.posX;
        // Five more frames right do not move the leader: the map edge has been reached.
        walk(TestGame.RIGHT, 5);
        assertEquals(x, leader.posX);
        assertTrue(x < map.mapWidth);
        // The view is clamped to the map size minus the screen size on both axes.
        assertEquals(map.mapWidth - Screen.width, map.viewX);
        assertEquals(map.mapHeight - Screen.height, map.viewY);
    }

    @Test
    public void followersTakeTheLeadersTrail() throws Exception {
        begin();
        place(240, 440, 2);
        walk(TestGame.LEFT, 12);
        walk(TestGame.UP, 12);
        BattleRole follower = Screen.partyRoles[1];
        // The follower sits on the leader's path point followSpacing entries back, taking its x, y
        // and direction from it.
        short[] p = leader.pathPoints[Screen.followSpacing];
        assertEquals(p[0], follower.posX);
        assertEquals(p[1], follower.posY);
        assertEquals(p[2], follower.direction);
        assertTrue(follower.posY > leader.posY);
    }

    @Test
    public void anNpcWandersInsideItsBounds() throws Exception {
        begin();
        BattleRole npc = map.npcs[1];
        place(100, 400, 0);
        TestGame.frames(1);
        // The NPC's track is restarted with a short delay and a 15 period so it moves several
        // times in 60 frames.
        npc.stopTrack();
        npc.trackDelay = 1;
        npc.trackPeriod = 15;
        npc.startTrack();
        int moved = 0;
        for (int i = 0; i < 60; i++) {
            // Sleeps between frames give the track time to run.
            Thread.sleep(5);
            short x = npc.posX, y = npc.posY;
            TestGame.frames(1);
            ShortPoint t = npc.wanderTrack.position;
            // Both the track's target and the NPC itself stay within x 20..140 and y 400..470.
            assertTrue(t.x >= 20 && t.x <= 140 && t.y >= 400 && t.y <= 470);
            assertTrue(npc.posX >= 20 && npc.posX <= 140 && npc.posY >= 400 && npc.posY <= 470);
            if (npc.posX != x || npc.posY != y) {
                moved++;
            }
        }
        assertTrue(npc.trackStarted);
        assertTrue(moved > 0);
        // feet just inside the top of the view: it still walks to its point
        npc.wanderTrack.stop();
        npc.setPosition(100, map.viewY + 5);
        npc.setDirection(0);
        npc.wanderTrack.position.x = npc.posX;
        npc.wanderTrack.position.y = (short) (map.viewY - 40);
        // A target 40 px above the view turns the NPC up (direction 1) even with its feet near the
        // view's top.
        npc.updateTracking();
        assertEquals(1, npc.direction);
        // started twice, it still stops for good
        npc.wanderTrack.start();
        npc.wanderTrack.start();
        npc.stopTrack();
        // Gives the track time to end before checking that it is stopped.
        Thread.sleep(60);
        assertFalse(npc.trackStarted);
    }

    @Test
    public void aTapBetweenTwoFramesTakesAStep() throws Exception {
        begin();
        place(240, 440, 2);
        // Press and release come before any frame, yet that frame moves one whole step.
        TestGame.core.keyPressed(TestGame.LEFT);
        TestGame.core.keyReleased(TestGame.LEFT);
        TestGame.frames(1);
        assertEquals(240 - leader.moveSpeed, leader.posX);
    }

    /** After a choice, a line with no speaker number: the text box again, with no name drawn. */
    @Test
    public void aPlainLineAfterAChoiceHasTheTextBoxAndNoName() throws Exception {
        begin();
        MessageBox box = TestGame.core.gameScreen.messageBox;
        // boxHeight is private and read by reflection.
        Field h = MessageBox.class.getDeclaredField("boxHeight");
        h.setAccessible(true);
        Object textHeight = h.get(box);
        map.runEvent(new String[] { "ask:去|留", "say:山下风大" });
        TestGame.frames(2);
        // The options box has a different height from the text box.
        assertNotEquals(textHeight, h.get(box));
        // Fire takes the first option; 30 frames later the plain line shows.
        TestGame.press(TestGame.FIRE);
        TestGame.frames(30);
        assertEquals(MessageBox.MODE_TEXT, box.mode);
        assertEquals(textHeight, h.get(box));
        Image img = Image.createImage(Screen.width, 40);
        box.paint(img.getGraphics());
        int[] px = new int[Screen.width * 40];
        img.getRGB(px, 0, Screen.width, 0, 0, Screen.width, 40);
        for (int i = 0; i < px.length; i++) {
            assertNotEquals("the name's red", 0xFFFF0000, px[i]);
        }
    }

    /** Fire facing the old man: the dialog, his walk (event 5), his animation (mode 2), the choice. */
    @Test
    public void talkRunsTheNpcsStepsAndReturnsToWalking() throws Exception {
        begin();
        PlayerRole npc = (PlayerRole) map.npcs[0];
        // Below the NPC at npcs[0] and facing up at him.
        place(240, 290, 1);
        TestGame.press(TestGame.FIRE);
        InGameScreen screen = TestGame.core.gameScreen;
        assertTrue(screen.messageBox.active);
        // The map stays locked while the event runs.
        assertTrue(map.locked);
        // Up to 8 presses to get through the dialog.
        for (int i = 0; i < 8 && screen.messageBox.active; i++) {
            TestGame.press(TestGame.FIRE);
        }
        assertFalse(screen.messageBox.active);
        TestGame.frames(1);
        assertTrue(npc.turnPending);
        for (int i = 0; i < 100 && npc.turnPending; i++) {
            TestGame.frames(1);
        }
        // His walk ends at y 300 within one step, then animation 4 plays.
        assertTrue(Math.abs(300 - npc.posY) <= npc.moveSpeed);
        assertTrue(npc.animPlaying);
        assertEquals(4, npc.animId);
        for (int i = 0; i < 100 && !screen.messageBox.active; i++) {
            TestGame.frames(1);
        }
        assertFalse(npc.animPlaying);
        assertEquals(MessageBox.MODE_OPTIONS, screen.messageBox.mode);
        // Down then Fire takes the second option, which ends the event: the map unlocks, the
        // screen is in mode 1 and walking works again.
        TestGame.press(TestGame.DOWN);
        TestGame.press(TestGame.FIRE);
        TestGame.frames(1);
        assertFalse(map.locked);
        assertEquals(1, screen.mode);
        int x = leader.posX;
        walk(TestGame.LEFT, 5);
        assertTrue(leader.posX < x);
    }

    @Test
    public void theFirstOptionStartsTheBossBattle() throws Exception {
        begin();
        map.runEvent(new String[] { "ask:挑战|离开", "battle:4" });
        TestGame.press(TestGame.FIRE);
        TestGame.frames(1);
        // Move mode 4 with the boss flag set is the battle the first option starts.
        assertEquals(4, leader.moveMode);
        assertTrue(leader.moveTrack.bossBattle);
        // Ending the battle by hand must unlock the map.
        leader.leaveBattle();
        TestGame.frames(1);
        assertFalse(map.locked);
    }

    @Test
    public void aLeavingNpcWalksOffTheMapEdge() throws Exception {
        begin();
        BattleRole npc = map.npcs[1];
        npc.stopTrack();
        npc.setPosition(60, 440);
        npc.setDirection(0);
        // The event runs until the map unlocks, at most 100 frames; the NPC at npcs[1] ends hidden
        // at the bottom edge.
        map.runEvent(new String[] { "leave:2" });
        for (int i = 0; i < 100 && map.locked; i++) {
            TestGame.frames(1);
        }
        assertFalse(map.locked);
        assertFalse(npc.visible);
        assertTrue(npc.posY >= map.mapHeight - npc.moveSpeed);
    }

    @Test
    public void theEncounterCountdownStartsABattle() throws Exception {
        begin();
        place(240, 440, 1);
        // A zero count makes the next step start a battle: mode 4, no boss flag.
        leader.encounterSteps = 0;
        walk(TestGame.UP, 2);
        assertEquals(4, leader.moveMode);
        assertEquals(1, leader.moveTrack.enabled);
        assertEquals(1, leader.moveTrack.phase);
        assertFalse(leader.moveTrack.bossBattle);
    }

    @Test
    public void flightIsRefusedUnlessBoughtAndSwitchesLayers() throws Exception {
        begin();
        PlayerRole p = (PlayerRole) leader;
        // NUM5 does nothing until flight is bought.
        TestGame.press(TestGame.NUM5);
        assertEquals(0, p.flyState);
        assertFalse(p.isAutoMove);
        Screen.boughtFly = true;
        TestGame.press(TestGame.NUM5);
        // Taking off moves the leader alone into the sky layer and hides the follower.
        assertEquals(1, p.flyState);
        assertSame(p, map.skyLayer.sprites[0]);
        assertFalse(Screen.partyRoles[1].visible);
        // Landing empties the sky layer and puts the leader back among the ground sprites.
        TestGame.press(TestGame.NUM5);
        assertEquals(0, p.flyState);
        assertEquals(0, map.skyLayer.sprites.length);
        // In game mode 1 the leader lands alone.
        assertFalse(Screen.partyRoles[1].visible);
        boolean onGround = false;
        for (int i = 0; i < map.groundLayer.sprites.length; i++) {
            onGround |= map.groundLayer.sprites[i] == p;
        }
        assertTrue(onGround);
    }

    @Test
    public void aTrapBlocksOnlyWhileSolid() throws Exception {
        begin();
        TrapRole trap = null;
        for (int i = 0; i < map.groundLayer.sprites.length; i++) {
            // spriteType 5 marks a trap; the last one found is used.
            if (map.groundLayer.sprites[i].spriteType == 5) {
                trap = (TrapRole) map.groundLayer.sprites[i];
            }
        }
        // A long period keeps the trap from changing state by itself during the test.
        trap.period = 10000;
        trap.state = TrapRole.STATE_SOLID;
        place(420, 440, 1);
        walk(TestGame.UP, 20);
        // While solid, the trap keeps the leader below it.
        assertTrue(leader.posY - 14 >= trap.posY);
        trap.state = TrapRole.STATE_OPEN;
        walk(TestGame.UP, 20);
        // Once open, the leader walks up past it.
        assertTrue(leader.posY < trap.posY);
    }
}

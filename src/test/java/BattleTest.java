/*
 * JUnit tests that drive battles the way a player would. Each test starts a new game through
 * TestGame, opens a battle directly or through an encounter, presses keys and advances frames,
 * then checks Battle's phase, cursors and column HP and the party's stats. The helpers b, key,
 * until and fight wrap these steps, and defeat sets up a lost battle that several tests go on
 * from. unpaid puts the static shop state back after each test, so payment and multipliers do not
 * carry into the next one.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/** Battle: from the encounter to the way back, through keys into GameCore and frames. */
public class BattleTest {
    /**
     * Key codes as TestGame defines them; the two soft keys serve as OK and BACK.
     */
    static final int UP = TestGame.UP, DOWN = TestGame.DOWN, LEFT = TestGame.LEFT, RIGHT = TestGame.RIGHT,
            FIRE = TestGame.FIRE, OK = TestGame.SOFT1, BACK = TestGame.SOFT2;

    /**
     * Runs after each test, because these fields are static and would otherwise carry over to
     * later tests.
     */
    @After
    public void unpaid() {
        SmsBilling.setPaid(false);
        Screen.expMultiplier = Screen.goldMultiplier = 1;
        Screen.heroLevelCapOpened = false;
    }

    /**
     * The running battle is the map leader's moveTrack, which becomes null once the battle is
     * over.
     */
    static Battle b() {
        return GameCore.battle.leader.moveTrack;
    }

    static void key(int... codes) {
        for (int c : codes) {
            TestGame.press(c);
        }
    }

    /**
     * Advances one frame at a time until done holds or max frames pass; it does not fail on
     * timeout, so callers assert the condition afterwards.
     */
    static void until(BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            TestGame.frames(1);
        }
    }

    /**
     * Enemy ids go to startBattle as bytes, and one frame runs so the battle is set up before it
     * is returned.
     */
    static Battle fight(boolean boss, int... ids) {
        byte[] e = new byte[ids.length];
        for (int i = 0; i < ids.length; i++) {
            e[i] = (byte) ids[i];
        }
        GameCore.battle.startBattle(e, boss);
        TestGame.frames(1);
        return b();
    }

    /**
     * Reads a private field by reflection; getDeclaredField looks only in the object's own class,
     * not in its superclasses.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The text gameScreen shows when an action is refused, such as a skill without enough MP.
     */
    static String message() throws Exception {
        return (String) field(GameCore.canvas.gameScreen, "message");
    }

    /** Role 1 down, role 2 at 1 HP and unable to dodge, against a column it cannot kill: phase 6. */
    static Battle defeat(boolean boss) throws Exception {
        TestGame.newGame();
        BattleRole[] p = Screen.partyRoles;
        p[0].statValues[3] = 0;
        p[1].statValues[3] = 1;
        p[1].statValues[10] = -200;
        final Battle b = fight(boss, 1);
        b.stats[0][0] = 1000;
        key(FIRE, FIRE);
        // Gives the enemy up to 80 frames to finish the party; tabIndex 0 is the first defeat
        // choice.
        until(() -> b.phase == 6, 80);
        assertEquals(6, b.phase);
        assertEquals(0, b.tabIndex);
        return b;
    }

    @Test
    public void encounterBuildsBattleWithCommandMenu() throws Exception {
        GameMap map = TestGame.newGame();
        map.startEncounter();
        TestGame.frames(1);
        Battle b = b();
        assertNotNull(b);
        // moveMode 4 and an inactive map show that the battle has taken over from walking.
        assertEquals(4, map.leader.moveMode);
        assertFalse(map.active);
        // Each enemy column starts at full HP: current stats[c][0] equals total stats[c][1].
        assertTrue(b.columns >= 1 && b.columns <= 3);
        for (int c = 0; c < b.columns; c++) {
            assertTrue(b.stats[c][0] > 0);
            assertEquals(b.stats[c][1], b.stats[c][0]);
        }
        assertEquals(1, b.phase);
        assertEquals(0, b.subState);
        assertEquals(1, b.cursor);
        // Pairs of a key and the cursor expected after it, starting from cursor 1: UP goes to 3, a
        // second UP stays at 3, and from 2 LEFT goes to 1 while from 4 it goes to 0.
        int[][] moves = { { UP, 3 }, { UP, 3 }, { DOWN, 1 }, { LEFT, 0 }, { UP, 3 }, { RIGHT, 2 }, { RIGHT, 2 },
                { DOWN, 4 }, { DOWN, 4 }, { LEFT, 0 }, { DOWN, 4 }, { RIGHT, 2 }, { LEFT, 1 }, { DOWN, 4 }, { UP, 1 } };
        for (int i = 0; i < moves.length; i++) {
            key(moves[i][0]);
            assertEquals("move " + i, moves[i][1], b.cursor);
        }
    }

    @Test
    public void attackLowersTheChosenColumn() throws Exception {
        TestGame.newGame();
        final Battle b = fight(false, 1, 1);
        key(FIRE);
        assertEquals(1, b.subState);
        // Target codes are 10 plus the enemy column, so DOWN to 11 aims role 1 at column 1.
        assertEquals(10, b.roles[0].startPos[0]);
        key(DOWN);
        assertEquals(11, b.roles[0].startPos[0]);
        key(FIRE);
        assertEquals(1, b.index);
        assertEquals(0, b.subState);
        // Role 2 attacks the default column 0, and the turn then plays in phase 2.
        key(FIRE, FIRE);
        assertEquals(2, b.phase);
        until(() -> b.stats[1][0] < 40, 20);
        assertTrue(b.stats[1][0] < 40);
        // Column 0 is still untouched after column 1 has been hit, so the actions play in turn
        // order; eight more frames let role 2's attack land.
        assertEquals(40, b.stats[0][0]);
        TestGame.frames(8);
        assertTrue(b.stats[0][0] < 40);
    }

    @Test
    public void skillCostsMpAndIsRefusedWhenShort() throws Exception {
        TestGame.newGame();
        BattleRole r = Screen.partyRoles[1];
        // With role 1 down, the turn begins at role 2, index 1.
        Screen.partyRoles[0].statValues[3] = 0;
        final Battle b = fight(false, 4);
        assertEquals(1, b.index);
        // The price of skill 6 at this role's skill level; MP one below it must be refused.
        int cost = Utils.skillMpCost(r, b.skillCosts, 6);
        assertTrue(cost > 0);
        r.statValues[5] = (short) (cost - 1);
        key(LEFT, FIRE, RIGHT);
        assertEquals(2, b.subState);
        assertEquals(6, r.effectIds[b.skillCursor]);
        key(FIRE);
        assertEquals(2, b.subState);
        assertEquals("内力不足", message());
        // A refusal leaves MP as it was.
        assertEquals(cost - 1, r.statValues[5]);
        r.statValues[5] = 70;
        key(FIRE);
        assertEquals(21, b.subState);
        key(FIRE);
        assertEquals(2, b.phase);
        until(() -> b.stats[0][0] < 200, 20);
        assertTrue(b.stats[0][0] < 200);
        // MP is paid once, when the skill runs: 70 minus the price.
        assertEquals(70 - cost, r.statValues[5]);
    }

    @Test
    public void itemsHealAndDamageByItemPower() throws Exception {
        TestGame.newGame();
        // Three of item 1 and one of item 4; item id n uses Screen.itemPower[n-1].
        Screen.items = new byte[][] { { 1, 3 }, { 4, 1 } };
        BattleRole hero = Screen.partyRoles[0];
        hero.statValues[3] = 20;
        final Battle b = fight(false, 4);
        key(RIGHT, FIRE);
        assertEquals(3, b.subState);
        key(FIRE);
        assertEquals(31, b.subState);
        // Target byte 0 is party member 0, just as 10 is enemy column 0 further down.
        assertArrayEquals(new byte[] { 0 }, hero.startPos);
        key(FIRE);
        key(RIGHT, FIRE, RIGHT);
        assertEquals(1, b.itemCursor);
        key(FIRE);
        assertArrayEquals(new byte[] { 10 }, b.roles[1].startPos);
        key(FIRE);
        assertEquals(2, b.phase);
        // b.items counts drop as each item is used, so waiting on them shows that each action has
        // played.
        until(() -> b.items[0][1] < 3, 20);
        assertEquals(2, b.items[0][1]);
        assertEquals(20 + Screen.itemPower[0], hero.statValues[3]);
        until(() -> b.items[1][1] < 1, 20);
        assertEquals(0, b.items[1][1]);
        // Item 4 takes its power minus half of column 0's stats[0][3] from its 200 HP.
        assertEquals(200 - (Screen.itemPower[3] - b.stats[0][3] / 2), b.stats[0][0]);
    }

    @Test
    public void wonBattlePagesResultsAndSkillGainsThenReturnsToMap() throws Exception {
        GameMap map = TestGame.newGame();
        BattleRole hero = Screen.partyRoles[0];
        final Battle b = fight(false, 1);
        b.stats[0][0] = 1;
        // One step short of the maximum, so this win raises skill 0 from level 1 to 2 and lists it
        // in b.skills.
        Skill.heroProgress[0][0] = (byte) (Skill.heroMaxProgress[0][0] - 1);
        int gold = Screen.gold;
        int exp = hero.statValues[1];
        key(LEFT, FIRE, FIRE, FIRE);
        key(FIRE, FIRE);
        until(() -> b.phase != 2, 20);
        assertEquals(4, b.phase);
        // At multiplier 1, a win over enemy 1 pays 15 gold and 20 experience.
        assertEquals(gold + 15, Screen.gold);
        assertEquals(exp + 20, hero.statValues[1]);
        assertEquals(2, hero.skillList[0].level);
        assertEquals(1, b.skills.length);
        assertTrue(b.skills[0].indexOf("基本拳法") >= 0);
        key(OK);
        assertEquals(0, b.menuState);
        key(FIRE);
        assertEquals(1, b.menuState);
        assertSame(b, b());
        key(FIRE);
        // After the last page the battle is gone: moveTrack is null, moveMode is 0 and the map is
        // active again.
        assertNull(map.leader.moveTrack);
        assertEquals(0, map.leader.moveMode);
        assertTrue(map.active);
    }

    /**
     * Wins one fight against enemy 1 at 1 HP, then presses FIRE until the battle leaves, at most
     * five times.
     */
    static void win(GameMap map) {
        final Battle b = fight(false, 1);
        b.stats[0][0] = 1;
        key(FIRE, FIRE, FIRE, FIRE);
        until(() -> b.phase != 2, 20);
        assertEquals(4, b.phase);
        for (int i = 0; i < 5 && map.leader.moveTrack != null; i++) {
            key(FIRE);
        }
    }

    @Test
    public void paidDoubleExpAndGoldAndTheLevel30Limit() throws Exception {
        GameMap map = TestGame.newGame();
        BattleRole hero = Screen.partyRoles[0];
        // Level 30 with 2990 experience: at double rates a win adds 40, reaching 3030, yet the
        // level stays at 30 while the cap is closed.
        hero.statValues[0] = 30;
        hero.statValues[1] = 2990;
        Screen.expMultiplier = Screen.goldMultiplier = 2;
        int gold = Screen.gold;
        win(map);
        assertEquals(gold + 30, Screen.gold);
        assertEquals(3030, hero.statValues[1]);
        assertEquals(30, hero.statValues[0]);
        Screen.heroLevelCapOpened = true;
        // With the cap open, the next win lifts the level to 31 and leaves 70: 3030 + 40 = 3070,
        // of which 3000 went to the new level.
        win(map);
        assertEquals(31, hero.statValues[0]);
        assertEquals(70, hero.statValues[1]);
    }

    @Test
    public void escapeFailsInBossBattle() throws Exception {
        GameMap map = TestGame.newGame();
        final Battle b = fight(true, 4);
        // DOWN then FIRE chooses escape; in a boss battle it is refused and the enemy turn, phase
        // 3, follows.
        key(DOWN, FIRE);
        assertEquals("逃跑无效", b.resultMessage);
        assertEquals(3, b.phase);
        assertEquals(3, b.roles[0].aiMode);
        assertEquals(3, b.roles[1].aiMode);
        until(() -> b.phase == 1, 40);
        assertEquals(1, b.phase);
        // The enemy column keeps all 200 HP, since the failed escape used up the party's turn.
        assertEquals(200, b.stats[0][0]);
        assertSame(b, map.leader.moveTrack);
        assertEquals(4, map.leader.moveMode);
    }

    @Test
    public void escapeSucceedsInOrdinaryBattle() throws Exception {
        GameMap map = TestGame.newGame();
        // Escape succeeds only by chance, so it is tried up to 20 times; each failure must show
        // the failure message and run the enemy turn before the menu returns at cursor 1.
        for (int i = 0; i < 20 && map.leader.moveTrack != null; i++) {
            final Battle b = i == 0 ? fight(false, 3) : b();
            Thread.sleep(3);
            key(DOWN, FIRE);
            if (map.leader.moveTrack != null) {
                assertEquals("逃跑失败", b.resultMessage);
                assertEquals(3, b.phase);
                until(() -> b.phase == 1, 40);
                assertEquals(1, b.phase);
                assertEquals(1, b.cursor);
            }
        }
        assertNull(map.leader.moveTrack);
        assertEquals(0, map.leader.moveMode);
        assertTrue(map.active);
    }

    @Test
    public void reviveRefusedWhileUnpaid() throws Exception {
        Battle b = defeat(false);
        key(FIRE);
        ResultDialog d = b.resultDialog;
        assertTrue(d.active);
        // The defeat dialog is type 9, with callback type 1.
        assertEquals(1, d.callbackType);
        assertEquals((byte) 9, field(d, "type"));
        // While unpaid, OK only marks the dialog refused, and role 2 stays at 0 HP; a second OK
        // closes it with the battle still in phase 6.
        key(OK);
        assertTrue(d.active);
        assertEquals(Boolean.TRUE, field(d, "refused"));
        assertEquals(6, b.phase);
        assertEquals(0, b.roles[1].statValues[3]);
        key(OK);
        assertFalse(d.active);
        assertEquals(6, b.phase);
    }

    @Test
    public void reviveWhenPaidGoesOnWithTheBattle() throws Exception {
        Battle b = defeat(false);
        SmsBilling.setPaid(true);
        // FIRE opens the dialog and OK pays, so the battle resumes at phase 1 with both roles at
        // full HP.
        key(FIRE, OK);
        assertFalse(b.resultDialog.active);
        assertSame(b, b());
        assertEquals(1, b.phase);
        assertEquals(0, b.subState);
        for (int i = 0; i < 2; i++) {
            assertEquals(b.roles[i].getMaxHp(), b.roles[i].statValues[3]);
        }
        assertEquals(4, GameCore.battle.leader.moveMode);
    }

    @Test
    public void givingUpSettlesTheBattle() throws Exception {
        Battle b = defeat(false);
        // DOWN selects the second defeat choice, giving up, and FIRE moves to phase 5.
        key(DOWN);
        assertEquals(1, b.tabIndex);
        key(FIRE);
        assertEquals(5, b.phase);
        ResourceManager.stage = 2; // the settling must set it back to Screen.nextStage
        key(FIRE);
        GameMap map = GameCore.battle;
        assertNull(map.leader.moveTrack);
        assertEquals(0, map.leader.moveMode);
        assertEquals(Screen.nextStage, ResourceManager.stage);
        // Settling brings both roles back to full HP, as Screen.reset does.
        for (int i = 0; i < 2; i++) {
            assertEquals(b.roles[i].getMaxHp(), b.roles[i].statValues[3]);
        }
        MessageBox box = GameCore.canvas.gameScreen.messageBox;
        assertTrue(box.active);
        assertArrayEquals(Screen.defeatMessages, box.messages);
    }

    /** A boss battle given up rebuilds only the map state: the talk ends, and the next turn is lost. */
    @Test
    public void givingUpABossBattleEndsTheTalkAndTheNextTurnIsLost() throws Exception {
        TestGame.newGame();
        // A boss battle started from an event whose next step is a say line.
        GameCore.battle.runEvent(new String[] { "battle:4", "say:3.好身手!" });
        Battle b = b();
        for (int i = 0; i < 2; i++) {
            b.roles[i].statValues[3] = 0;
        }
        // With both roles already at 0 HP, ending the turn leads to the defeat phase.
        b.end();
        until(() -> b.phase == 6, 60);
        // DOWN, FIRE, FIRE gives up the battle and settles it.
        key(DOWN, FIRE, FIRE);
        TestGame.frames(1);
        assertNull(GameCore.battle.leader.moveTrack);
        assertFalse(GameCore.battle.locked);
        assertFalse(TestGame.core.gameScreen.messageBox.active);
        // Unlike givingUpSettlesTheBattle, HP is not restored here: role 1 stays at 0 HP, so two
        // FIREs in the next fight reach phase 6.
        assertEquals(0, b.roles[0].statValues[3]);
        Battle next = fight(false, 1);
        key(FIRE, FIRE);
        until(() -> next.phase == 6, 60);
        assertEquals(6, next.phase);
    }

    @Test
    public void autoKeepsAttackingUntilAKey() throws Exception {
        TestGame.newGame();
        final Battle b = fight(false, 1);
        b.stats[0][0] = 1000;
        // UP then FIRE turns auto-repeat on; for 120 frames the battle only moves between phases 2
        // and 3 and never returns to the menu.
        key(UP, FIRE);
        assertTrue(b.autoRepeat);
        for (int i = 0; i < 120; i++) {
            TestGame.frames(1);
            assertTrue("frame " + i, b.phase == 2 || b.phase == 3);
        }
        assertTrue(b.stats[0][0] < 1000 - 4);
        // Any key stops auto-repeat; the current round finishes and the menu returns at subState 0
        // with autoChosen cleared.
        key(FIRE);
        assertFalse(b.autoRepeat);
        until(() -> b.phase == 1, 60);
        assertEquals(1, b.phase);
        assertEquals(0, b.subState);
        assertFalse(b.autoChosen);
    }

    @Test
    public void deadRolesAreSkippedInTheTurnOrder() throws Exception {
        TestGame.newGame();
        // With role 2 at 0 HP only role 1 chooses, so two FIREs start the turn, and the next round
        // begins at index 0 again.
        Screen.partyRoles[1].statValues[3] = 0;
        final Battle b = fight(false, 4);
        key(FIRE, FIRE);
        assertEquals(2, b.phase);
        until(() -> b.phase == 1, 60);
        assertEquals(1, b.phase);
        assertEquals(0, b.roles[1].statValues[3]);
        assertEquals(0, b.index);
        key(FIRE, FIRE);
        assertEquals(2, b.phase);
    }

    @Test
    public void targetSkipsEmptyColumnsAndAttackFallsBackToLiving() throws Exception {
        TestGame.newGame();
        final Battle b = fight(false, 1, 1, 1);
        // With column 1 empty, DOWN from column 0 skips to 12, column 2, and UP goes back to 10.
        b.stats[1][0] = 0;
        key(FIRE, DOWN);
        assertEquals(12, b.roles[0].startPos[0]);
        key(UP);
        assertEquals(10, b.roles[0].startPos[0]);
        key(BACK);
        assertEquals(0, b.subState);
        // Now column 0 is empty too, yet targeting still opens on 10; the attack then falls on the
        // living column 2.
        b.stats[0][0] = 0;
        key(FIRE);
        assertEquals(10, b.roles[0].startPos[0]);
        key(FIRE, FIRE, FIRE);
        assertEquals(2, b.phase);
        until(() -> b.stats[2][0] < 40, 20);
        assertTrue(b.stats[2][0] < 40);
        assertEquals(0, b.stats[0][0]);
    }

    @Test
    public void skillPricesAtTheirBounds() throws Exception {
        TestGame.newGame();
        final Battle b = fight(false, 4);
        BattleRole a = b.roles[0], c = b.roles[1];
        // HP exactly equal to skill 9's price is refused; one more HP is accepted, and paying the
        // price leaves the role at 1 HP.
        int hpCost = Utils.skillHpCost(a, b.skillCosts, 9);
        a.statValues[3] = (short) hpCost;
        key(LEFT, FIRE, RIGHT);
        assertEquals(9, a.effectIds[b.skillCursor]);
        key(FIRE);
        assertEquals(2, b.subState);
        assertEquals("生命力不足", message());
        a.statValues[3] = (short) (hpCost + 1);
        key(FIRE);
        assertEquals(21, b.subState);
        key(FIRE);
        assertEquals(1, b.index);
        // MP exactly equal to skill 6's price is accepted and falls to 0.
        c.statValues[5] = Utils.skillMpCost(c, b.skillCosts, 6);
        key(LEFT, FIRE, RIGHT, FIRE);
        assertEquals(21, b.subState);
        key(FIRE);
        assertEquals(2, b.phase);
        until(() -> a.statValues[3] <= hpCost, 20);
        assertEquals(1, a.statValues[3]);
        until(() -> c.statValues[5] == 0, 20);
        assertEquals(0, c.statValues[5]);
    }

    @Test
    public void oneItemCannotBeUsedTwiceInATurn() throws Exception {
        TestGame.newGame();
        // A single item 1 and none of item 2.
        Screen.items = new byte[][] { { 1, 1 }, { 2, 0 } };
        BattleRole[] p = Screen.partyRoles;
        p[0].statValues[3] = 10;
        p[1].statValues[3] = 10;
        final Battle b = fight(false, 4);
        // Item 2 has a count of 0, so choosing it stays in the item list, subState 3, with
        // useCount still 0.
        key(RIGHT, FIRE, RIGHT, FIRE);
        assertEquals(3, b.subState);
        assertEquals(0, b.useCount);
        key(LEFT, FIRE, FIRE);
        key(RIGHT, FIRE, FIRE, FIRE);
        assertEquals(2, b.phase);
        until(() -> b.phase != 2, 40);
        // Only one heal happens: item 1's count reaches 0 and role 2 keeps its 10 HP.
        assertEquals(0, b.items[0][1]);
        assertEquals(10 + Screen.itemPower[0], p[0].statValues[3]);
        assertEquals(10, p[1].statValues[3]);
    }
}

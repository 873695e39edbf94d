/*
 * Drives the shop, purchase dialog, prize wheel and save/continue flows by feeding key presses
 * into a freshly started game, then inspecting static game state, partly through reflection on
 * private fields. Each test begins with TestGame.newGame. reset runs before and after every test,
 * because the billing answer, multipliers, flags and wheel variables are statics that would
 * otherwise carry over between tests. pick and buy encode the key path from the map to a shop
 * item. state reads the shop's private state number: the tests expect 0 on the item list, 1 on the
 * wheel, 2 on the save screen and 3 with a point-purchase dialog open.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Shop, purchase dialog, prize wheel, saves and continue. */
public class ShopSaveTest {
    /**
     * Key codes are reused from TestGame; the two soft keys act as confirm and back.
     */
    static final int DOWN = TestGame.DOWN, RIGHT = TestGame.RIGHT, FIRE = TestGame.FIRE, OK = TestGame.SOFT1, BACK = TestGame.SOFT2;

    /**
     * Running reset on both sides also protects other classes that call buy, such as SkillTest,
     * from leaking paid billing or raised multipliers.
     */
    @Before
    @After
    public void reset() throws Exception {
        SmsBilling.setPaid(false);
        LotteryCanvas.resetState();
        // These private statics hold the shop list cursor. Zeroing them makes the idx in pick
        // count from the first item.
        for (String f : new String[] { "menuIndex", "scrollOffset", "visibleRow" }) {
            field(LotteryCanvas.class, f).set(null, 0);
        }
        field(LotteryCanvas.class, "spinning").set(null, false);
        LotteryCanvas.rewardReady = LotteryCanvas.spinPending = false;
        LotteryCanvas.spinSpeed = 0;
        // Restored to -1, which differs from the 0 the wheel tests see once a spin has stopped.
        LotteryCanvas.spinVelocity = -1;
        // All three multipliers go back to 1, the value the purchase tests assume before item 4
        // raises expMultiplier to 2 and then 4.
        Screen.expMultiplier = Screen.goldMultiplier = Screen.dropMultiplier = 1;
        Screen.boughtFly = Screen.maxUpgradeReached = Screen.heroLevelCapOpened = false;
        Screen.equipLimitUses = 0;
        Screen.saveInfoLoaded = false;
        Arrays.fill(Screen.slotUsed, (byte) 0);
    }

    /**
     * setAccessible lets tests read and write private fields. Passing null to get or set works
     * only for static fields, which is why message passes the game screen instance instead.
     */
    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int state() throws Exception {
        return ((Number) field(LotteryCanvas.class, "state").get(null)).intValue();
    }

    static String message() throws Exception {
        return (String) field(InGameScreen.class, "message").get(TestGame.core.gameScreen);
    }

    static void press(int... keys) {
        for (int k : keys) {
            TestGame.press(k);
        }
    }

    /** From the map: menu, 商城, the idx-th item of the list, confirm. */
    static void pick(int idx) {
        // OK opens the map menu, DOWN moves to the shop entry and OK opens the shop;
        // shopOpensFromMapAndClosesBackToIt follows the same path.
        press(OK, DOWN, OK);
        for (int i = 0; i < idx; i++) {
            press(DOWN);
        }
        // With the cursor reset to 0, idx DOWN presses land on item idx before it is confirmed.
        press(OK);
    }

    /** A paid purchase of the idx-th item; leaves the save screen and the shop. */
    static void buy(int idx) throws Exception {
        pick(idx);
        // Confirms the purchase dialog. State 2 is reached only when SmsBilling answers paid.
        press(OK);
        assertEquals("paid purchase goes on to the save screen", 2, state());
        // The first BACK leaves the save screen and the second leaves the shop; the null check
        // proves both happened.
        press(BACK, BACK);
        assertNull(TestGame.core.gameScreen.lotteryCanvas);
    }

    @Test
    public void shopOpensFromMapAndClosesBackToIt() throws Exception {
        GameMap map = TestGame.newGame();
        InGameScreen gs = TestGame.core.gameScreen;
        press(OK);
        assertEquals(1, gs.screen);
        press(DOWN, OK);
        assertNotNull(gs.lotteryCanvas);
        assertFalse(map.active);
        TestGame.frames(15);
        press(BACK);
        assertNull(gs.lotteryCanvas);
        assertEquals(0, gs.screen);
        assertEquals(1, gs.mode);
        // Closing the shop reactivates the map and sets ResourceManager.lotteryClosed.
        assertTrue(map.active && ResourceManager.lotteryClosed);
        // Three frames pass before the OK that must reach the map again.
        TestGame.frames(3);
        press(OK);
        assertEquals("the map takes keys again", 1, gs.screen);
    }

    @Test
    public void purchaseIsRefusedWhileUnpaid() throws Exception {
        TestGame.newGame();
        pick(0);
        assertTrue(LotteryCanvas.panel.active);
        press(OK);
        // 200 is a new game's starting gold, so an unchanged value shows nothing was charged or
        // granted.
        assertEquals(200, Screen.gold);
        assertTrue("the dialog stays up with the refusal", LotteryCanvas.panel.active);
        assertEquals(Boolean.TRUE, field(ResultDialog.class, "refused").get(LotteryCanvas.panel));
        // A second OK dismisses the refusal and returns to the list, state 0.
        press(OK);
        assertFalse(LotteryCanvas.panel.active);
        assertEquals(0, state());
        assertEquals(200, Screen.gold);
    }

    @Test
    public void paidPurchasesGrantEachReward() throws Exception {
        TestGame.newGame();
        SmsBilling.setPaid(true);
        BattleRole[] party = Screen.partyRoles;
        buy(0);
        // Item 0 adds 10000 to the starting 200.
        assertEquals(10200, Screen.gold);
        buy(3);
        assertEquals(10, Screen.equipLimitUses);
        // Items 4, 5 and 6 each double one multiplier, from 1 to 2.
        buy(4);
        buy(5);
        buy(6);
        assertEquals(2, Screen.expMultiplier);
        assertEquals(2, Screen.goldMultiplier);
        assertEquals(2, Screen.dropMultiplier);
        buy(7);
        buy(8);
        buy(9);
        assertTrue(Screen.maxUpgradeReached && Screen.heroLevelCapOpened && Screen.boughtFly);
        buy(10);
        buy(11);
        // A hero starts with 3 skill points, so 8 means item 10 added 5.
        for (int i = 0; i < party.length; i++) {
            assertEquals(8, party[i].points.skillPoints);
            assertEquals(10, party[i].points.talentPoints);
        }
    }

    @Test
    public void purchaseLimitsRefuseWithTheirMessages() throws Exception {
        TestGame.newGame();
        SmsBilling.setPaid(true);
        buy(4);
        buy(4);
        // Two purchases of item 4 take expMultiplier from 1 to 2 to 4, which is its cap.
        assertEquals(4, Screen.expMultiplier);
        // The other limits are set to their caps directly rather than bought up one by one.
        Screen.goldMultiplier = Screen.dropMultiplier = 4;
        Screen.maxUpgradeReached = Screen.heroLevelCapOpened = Screen.boughtFly = true;
        BattleRole[] party = Screen.partyRoles;
        party[0].points.skillPoints = party[1].points.skillPoints = 30;
        party[0].points.talentPoints = party[1].points.talentPoints = 30;
        String full = "已到上限,不能再购买啦!!";
        String[] msgs = { full, full, full, "已经为最高上限!!", "人物等级上限已开通!!", "你已经学会了凌波微步!!",
                "你的技能点,购买已到上限!!", "你的天资点,购买已到上限!!" };
        // Items 4 through 11 are each refused with their own message while state stays 0. BACK is
        // pressed before the next pick.
        for (int i = 0; i < msgs.length; i++) {
            pick(4 + i);
            assertEquals(msgs[i], message());
            assertEquals("no dialog for item " + (4 + i), 0, state());
            press(BACK);
        }
        assertEquals(4, Screen.expMultiplier);
        assertEquals(30, party[0].points.skillPoints);
        // one hero below 30 is enough to buy points again
        party[1].points.skillPoints = 29;
        pick(10);
        assertEquals(3, state());
        assertTrue(LotteryCanvas.panel.active);
    }

    @Test
    public void wheelSpinsToOnePrizeThenSaveScreen() throws Exception {
        TestGame.newGame();
        pick(1);
        assertEquals(1, state());
        // Item 1 enters the wheel, state 1, without a dialog. This OK opens the payment dialog,
        // and billing is answered at the following OK, which here is already paid.
        press(OK);
        assertTrue(LotteryCanvas.panel.active);
        SmsBilling.setPaid(true);
        press(OK);
        assertEquals(1, state());
        TestGame.frames(5);
        // spinAngle stays 0 until a press starts the wheel.
        assertEquals("no spin before the first press", 0, LotteryCanvas.spinAngle);
        press(OK);
        // The starting press sets a speed from 15 to 19.
        assertTrue(LotteryCanvas.spinSpeed >= 15 && LotteryCanvas.spinSpeed <= 19);
        // Ticks until the wheel stops. The bound of 2000 makes a wheel that never stops fail the
        // assertion below instead of hanging the test.
        for (int i = 0; i < 2000 && !LotteryCanvas.rewardReady; i++) {
            TestGame.core.tick();
        }
        assertTrue(LotteryCanvas.rewardReady);
        assertEquals(0, LotteryCanvas.spinVelocity);
        int won = Screen.gold - 200;
        assertTrue("prize gold " + won, Arrays.asList(1500, 1600, 1700, 2000, 2500).contains(won));
        // Thirty more frames check that the reward is not granted a second time.
        TestGame.frames(30);
        assertEquals("the prize is granted once", 200 + won, Screen.gold);
        press(OK);
        assertEquals(2, state());
        assertFalse(LotteryCanvas.rewardReady);
        assertEquals(0, LotteryCanvas.spinSpeed);
    }

    @Test
    public void wheelPrizeFollowsPointerSectorAndCannotBeLeftWhileSpinning() throws Exception {
        TestGame.newGame();
        SmsBilling.setPaid(true);
        pick(1);
        press(OK, OK);
        // BACK during a spin leaves the state at 1.
        press(BACK);
        assertEquals("cancel is ignored while spinning", 1, state());
        int equips = Screen.equipments.size();
        LotteryCanvas.spinAngle = 2100; // 17 + 2100 = 2117, 317 degrees: 五等奖
        // Velocity 0 with a chosen angle makes the next OK stop on a known sector. That sector
        // grants 1600 gold, taking 200 to 1800, plus four equipment items.
        LotteryCanvas.spinVelocity = 0;
        press(OK);
        assertTrue(LotteryCanvas.rewardReady);
        assertEquals(1800, Screen.gold);
        assertEquals(equips + 4, Screen.equipments.size());
        TestGame.frames(10);
        assertEquals(1800, Screen.gold);
        assertEquals(equips + 4, Screen.equipments.size());
    }

    @Test
    public void saveScreenWritesSlotThatContinueLoads() throws Exception {
        TestGame.newGame();
        SmsBilling.setPaid(true);
        pick(0);
        press(OK);
        // DOWN then OK picks the second slot, so only saveStore2 and the info store get records.
        press(DOWN, OK);
        assertNotNull(Screen.readRecord(Screen.saveStore2));
        assertNull(Screen.readRecord(Screen.saveStore1));
        assertNotNull(Screen.readRecord(Screen.saveInfoStore));
        BattleRole[] party = Screen.partyRoles;
        int x = party[0].posX, y = party[0].posY;

        // a new run of the game on the same record stores
        TestGame.midlet = new GameMIDlet();
        // The bridge must point at the new MIDlet so that resource lookups in the emulator context
        // use its class.
        org.microemu.MIDletBridge.setCurrentMIDlet(TestGame.midlet);
        GameCore core = TestGame.core = new GameCore();
        TestGame.midlet.gameCore = core;
        // Clearing these statics forces the checked values to come from the stores. Unlike
        // TestGame.start, the record stores are not reset here.
        Screen.partyRoles = null;
        Screen.gold = 0;
        Screen.saveInfoLoaded = false;
        Arrays.fill(Screen.slotUsed, (byte) 0);
        core.menu.startLoading();
        // Loading finishes off the test thread, so this polls up to 500 times at 10 ms intervals.
        for (int i = 0; i < 500 && !core.menu.loadDone; i++) {
            Thread.sleep(10);
        }
        TestGame.toMainMenu();
        // RIGHT then FIRE chooses the entry that leads to STATE_LOAD_SAVE.
        press(RIGHT, FIRE);
        assertEquals(MenuScreen.STATE_LOAD_SAVE, core.menu.state);
        // Only the second slot is listed, since it is the only one written.
        assertArrayEquals(new String[] { "进度二" }, core.menu.progressItems);
        assertEquals(1, Screen.slotUsed[1]);
        assertEquals("陈鉴之", Screen.slotRoleNames[1]);
        assertEquals(1, Screen.slotLevels[1]);
        press(FIRE);
        assertEquals(4, GameCore.state);
        TestGame.frames(3);
        // 10200 is the gold saved after the item 0 purchase, which shows it was restored.
        assertEquals(10200, Screen.gold);
        assertEquals(1, ResourceManager.stage);
        assertEquals(1, GameCore.battle.stageId);
        assertEquals(party.length, Screen.partyRoles.length);
        for (int i = 0; i < party.length; i++) {
            BattleRole r = Screen.partyRoles[i];
            assertEquals(party[i].roleId, r.roleId);
            assertArrayEquals(party[i].statValues, r.statValues);
            assertEquals(party[i].points.skillPoints, r.points.skillPoints);
        }
        // The leader must be the same object as party slot 0, not a copy.
        assertSame(Screen.partyRoles[0], GameCore.battle.leader);
        assertEquals(x, GameCore.battle.leader.posX);
        assertEquals(y, GameCore.battle.leader.posY);
    }
}

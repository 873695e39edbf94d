/*
 * Checks the skill table read from the skill text resource, skill descriptions, point-spending
 * level-ups with their per-hero progress counters, and stat totals from equipment. Some tests call
 * Skill and BattleRole directly; others drive the in-game skill screen with key presses. up
 * repeats Skill.levelUpSkill on one slot. Progress and its threshold live in the static arrays
 * Skill.heroProgress and Skill.heroMaxProgress, indexed by party position and skill slot.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Skills, points and stats. Hero 1 (陈鉴之) holds skills 1,9,21 碧云心法,22 玉女心经 and 3 points. */
public class SkillTest {
    static final int DOWN = TestGame.DOWN, OK = TestGame.SOFT1, BACK = TestGame.SOFT2;

    static void press(int... keys) {
        for (int k : keys) {
            TestGame.press(k);
        }
    }

    /**
     * Each call is one level-up attempt. A point is spent only when the attempt is accepted.
     */
    static void up(BattleRole h, int slot, int times) {
        for (int i = 0; i < times; i++) {
            Skill.levelUpSkill(h, h.skillList[slot]);
        }
    }

    @Test
    public void skillTableLoadsFromSkillTxt() throws Exception {
        TestGame.start();
        Skill.loadSkillData();
        assertEquals(33, Skill.skillNames.length);
        assertEquals("混元功", Skill.skillNames[23]);
        assertEquals(5, Skill.skillLevelMax[0]);
        assertEquals(3, Skill.skillExpMax[0]);
        assertEquals(2, Skill.skillExpMax[20]);
        assertEquals(2, Skill.skillSeries[20]);
        assertEquals("/skill/icon.png", Skill.skillIcons[32]);
        // Skill 21 reads its maximum level of 10 from the table.
        assertEquals(10, new Skill(21).maxLevel);
    }

    @Test
    public void skillDescriptionBelowAndAtMaxLevel() throws Exception {
        TestGame.start();
        Skill s = new Skill(21);
        assertArrayEquals(new String[] { "碧云心法", "1级, 每升一级, 增加内力总值 25点, 增加生命总值 3点。" }, Skill.getSkillDescription(s));
        s.level = s.maxLevel;
        assertEquals("10级", Skill.getSkillDescription(s)[1]);
        assertEquals("1级,战斗中使用规定次数后自动升级", Skill.getSkillDescription(new Skill(1))[1]);
    }

    @Test
    public void levelUpSpendsPointsLevelsAtThresholdRefusesAndPinsAtMax() throws Exception {
        TestGame.newGame();
        BattleRole h = Screen.partyRoles[0];
        Skill s = h.skillList[2];
        // Skill 21 starts at level 1 with a threshold of 2, its skillExpMax value. The first call
        // spends a point and sets progress to 1.
        up(h, 2, 1);
        assertEquals(2, h.points.skillPoints);
        assertEquals(1, s.level);
        assertEquals(1, Skill.heroProgress[0][2]);
        // The second call reaches the threshold: the level rises to 2, progress resets to 0, and
        // the threshold grows to 4.
        up(h, 2, 1);
        assertEquals(1, h.points.skillPoints);
        assertEquals(2, s.level);
        assertEquals(0, Skill.heroProgress[0][2]);
        assertEquals("the next level needs 2 more", 4, Skill.heroMaxProgress[0][2]);
        // The first of the two calls spends the last point, setting progress to 1. The second is
        // refused.
        up(h, 2, 2);
        assertEquals("no points: refused", 0, h.points.skillPoints);
        assertEquals(1, Skill.heroProgress[0][2]);
        assertEquals(2, s.level);

        h.points.skillPoints = 3;
        s.level = 9;
        // At level 9, one short of the threshold, a single call reaches the maximum of 10.
        Skill.heroProgress[0][2] = (byte) (Skill.heroMaxProgress[0][2] - 1);
        up(h, 2, 1);
        assertEquals(10, s.level);
        // At the maximum, calls are refused and progress stays pinned at the threshold.
        up(h, 2, 2);
        assertEquals("at max no point is spent", 2, h.points.skillPoints);
        assertEquals(10, s.level);
        assertEquals(Skill.heroMaxProgress[0][2], Skill.heroProgress[0][2]);
    }

    @Test
    public void levelUpBonusRaisesTheMpTotal() throws Exception {
        TestGame.newGame();
        BattleRole h = Screen.partyRoles[0];
        int mp = h.getMp();
        h.points.skillPoints = 4;
        // With a threshold of 2, two points raise each skill from level 1 to 2, adding 25 MP each,
        // for 50 in total.
        up(h, 2, 2); // 碧云心法: 内力 +25
        up(h, 3, 2); // 玉女心经: 内力 +25
        assertEquals(2, h.skillList[2].level);
        assertEquals(2, h.skillList[3].level);
        assertEquals(mp + 50, h.getMp());
    }

    @Test
    public void statTotalsCountEquipmentAndArmourWeight() throws Exception {
        TestGame.newGame();
        BattleRole h = Screen.partyRoles[0]; // 铁剑 (攻 16, 重 5, 命中 2) and armour 25 (防 23, 重 9)
        assertEquals(12 + 16, h.getAttack());
        assertEquals(6 + 23, h.getDefense());
        assertEquals(5 + 5 + 9, h.getWeight());
        assertEquals(10 + 2, h.getHit());
        assertEquals(120, h.getMaxHp());
        // Weapon refine level 5 raises attack from 16 to 24, and armour refine level 2 raises
        // defense from 23 to 27. bonusWeight adds 3 to the armour's weight.
        h.equipSlots[0].refineLevel = 5;
        h.equipSlots[1].refineLevel = 2;
        h.equipSlots[1].bonusWeight = 3;
        // The ring and necklace go into the slots their own getSlot reports.
        Equipment ring = new Equipment(35), neck = new Equipment(53);
        h.equipSlots[ring.getSlot()] = ring;
        h.equipSlots[neck.getSlot()] = neck;
        assertEquals(12 + 24, h.getAttack());
        assertEquals(6 + 27, h.getDefense());
        assertEquals("refining adds weight to armour only", 5 + 5 + (9 + 3 + 10) + 1 + 1, h.getWeight());
        assertEquals(120 + 60 + 40, h.getMaxHp());
        assertEquals(40 + 32, h.getMp());
        assertEquals(5 + 10, h.getCrit());
    }

    @Test
    public void shopSkillPointsAreSpentByLevelUp() throws Exception {
        TestGame.newGame();
        BattleRole h = Screen.partyRoles[0];
        // Zeroed so that the 5 points from item 10 can be read on their own.
        h.points.skillPoints = 0;
        ShopSaveTest shop = new ShopSaveTest();
        // reset is called by hand on both sides, since JUnit runs ShopSaveTest's @Before and
        // @After only for that class.
        try {
            shop.reset();
            SmsBilling.setPaid(true);
            ShopSaveTest.buy(10);
        } finally {
            shop.reset();
        }
        assertEquals(5, h.points.skillPoints);
        // Two calls spend two points for one level, because the threshold is 2.
        up(h, 2, 2);
        assertEquals(3, h.points.skillPoints);
        assertEquals(2, h.skillList[2].level);
    }

    @Test
    public void skillScreenLevelsTheSelectedSkill() throws Exception {
        TestGame.newGame();
        InGameScreen gs = TestGame.core.gameScreen;
        // The first OK opens the map menu and the second opens the skill screen, screen 2.
        press(OK, OK);
        assertEquals(2, gs.screen);
        BattleRole h = Screen.partyRoles[0], g = Screen.partyRoles[1];
        // OK and FIRE each make one level-up attempt on slot 2, spending two points.
        press(DOWN, DOWN, OK, TestGame.FIRE);
        assertEquals(2, h.skillList[2].level);
        assertEquals(1, h.points.skillPoints);
        // RIGHT moves to the next hero and three DOWN presses move to slot 3; one OK spends a
        // single point.
        press(TestGame.RIGHT, DOWN, DOWN, DOWN, OK);
        assertEquals("next hero, 混元功", 1, Skill.heroProgress[1][3]);
        assertEquals(2, g.points.skillPoints);
        TestGame.frames(2);
        press(BACK);
        assertEquals(1, gs.screen);
        press(BACK);
        assertEquals(0, gs.screen);
    }

    @Test
    public void skillScreenSpendsNoPointOnBattleMoves() throws Exception {
        TestGame.newGame();
        // The third OK acts on slot 0, which is selected when the screen opens.
        press(OK, OK, OK); // 基本拳法 levels by use in battle, not by points
        BattleRole h = Screen.partyRoles[0];
        assertEquals(3, h.points.skillPoints);
        assertEquals(0, Skill.heroProgress[0][0]);
    }
}

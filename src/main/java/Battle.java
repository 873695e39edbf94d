/*
 * Runs one turn battle between the party (Screen.partyRoles) and enemy columns read from
 * /txt/enemy.txt, using skill tables from /txt/skill.txt. Input fills each role's aiMode,
 * skillSlot or itemSlot, and startPos, where a value below 10 names a party role and 10 plus c
 * names enemy column c. On every eighth call, update advances one actor: first the living roles in
 * order during phase 2, then each standing column in phase 3, then it goes back to choosing.
 * Victory and defeat are detected between steps. paint reads the same fields to draw whichever
 * phase and subState is current.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A turn battle, held in the leader's moveTrack while it runs. The enemies stand in columns,
 * each a stats row: 0 HP, 1 max HP, 2 attack, 3 defense, 4 experience, 5 gold, 6 speed. Phase 1
 * takes the party's choices (BattleInput), 2 plays them, 3 the enemies', 4 victory, 5 settling
 * after giving up, 6 defeat.
 */
public final class Battle {
    public byte enabled;
    public byte phase;
    public byte subState;
    public byte cursor;
    public byte itemCursor;
    public byte skillCursor;
    public byte index;
    public byte selected;
    public byte menuState;
    public byte tabIndex;
    public byte rewardScroll;
    /**
     * Columns per row in the skill list; paint places entry i at column i % skillStep and row i /
     * skillStep.
     */
    public byte skillStep = 2;
    public byte itemStep = 2;
    public byte inputLock;
    public byte inputTimer;
    public boolean bossBattle;
    public boolean gaveUp;
    /** Set by the auto command; cleared when a turn is chosen by hand again. */
    public boolean autoChosen;
    /** A failed escape: the party's turn is lost and the enemies act at once. */
    public boolean escapeFailed;
    public boolean autoRepeat;
    public BattleRole[] roles;
    /**
     * Role indices in acting order; the constructor sets it to 0..n-1, and both the choosing and
     * the playing of a turn walk it.
     */
    public byte[] order;
    public short[][] stats;
    public String[] enemyNames;
    public byte columns;
    public byte[] skillKind;
    public byte[] skillLevel;
    /** The skills' prices by skill id, as Utils reads them. */
    public short[] skillCosts;
    /**
     * Base power by skill id minus one; act multiplies it by the skill's level.
     */
    public short[] skillPower;
    /** The party's items, {id, count}. */
    public byte[][] items;
    public int useCount;
    public String resultMessage;
    /**
     * How many update calls the current message stays on screen; show sets it to 12.
     */
    public int resultTimer;
    public String[] rewardLines;
    public String[] skills;
    public String[] loot;
    public int skillIndex;
    public int lootIndex;
    public ResultDialog resultDialog;
    /**
     * Item id each column may drop on victory, where 0 means none.
     */
    private short[] drops;
    /**
     * In phase 2 this is the position in order of the next role to act; in phase 3 it is the next
     * enemy column. end resets it to 0.
     */
    private int actor;
    /**
     * Counts update calls so that a step is played only when it reaches 8.
     */
    private int wait;
    private Random random = new Random();

    public Battle(byte[] enemyIds, boolean boss) {
        bossBattle = boss;
        roles = Screen.partyRoles;
        order = new byte[roles.length];
        for (int i = 0; i < roles.length; i++) {
            order[i] = (byte) i;
            roles[i].aiMode = 0;
            roles[i].startPos = null;
            roles[i].loadAnimation();
        }
        String text = DrawUtil.readText("/txt/enemy.txt");
        String[] names = DrawUtil.parseStrings(text, "enemyName:", "end", "=");
        String[] rows = DrawUtil.parseStrings(text, "enemyStats:", "end", "=");
        short[] dropTable = DrawUtil.parseNumbers(text, "enemyDrop:", "end", "=");
        columns = (byte) enemyIds.length;
        stats = new short[columns][7];
        enemyNames = new String[columns];
        drops = new short[columns];
        for (int c = 0; c < columns; c++) {
            // Enemy ids count from 1, so id 1 reads the first data row.
            int[] values = DrawUtil.parseCsv(rows[enemyIds[c] - 1]);
            for (int j = 0; j < 6; j++) {
                // The six values fill HP and rows 2..6, skipping max HP. For example
                // {50,8,3,10,5,2} becomes {50,_,8,3,10,5,2}, and the next line copies 50 into max
                // HP.
                stats[c][j < 1 ? 0 : j + 1] = (short) values[j];
            }
            stats[c][1] = stats[c][0];
            enemyNames[c] = names[enemyIds[c] - 1];
            drops[c] = dropTable[enemyIds[c] - 1];
        }
        text = DrawUtil.readText("/txt/skill.txt");
        skillKind = Skill.skillType;
        skillLevel = DrawUtil.parseBytes(text, "skillAddType:", "end", "=");
        skillCosts = DrawUtil.parseNumbers(text, "skillMP:", "end", "=");
        skillPower = DrawUtil.parseNumbers(text, "skillDamage:", "end", "=");
        items = Screen.items;
        enabled = 1;
        phase = 1;
        startChoosing();
    }

    /** Every column still standing, as start positions (10 + column). */
    public final byte[] livingColumns() {
        byte[] path = null;
        for (int c = 0; c < columns; c++) {
            if (stats[c][0] > 0) {
                path = DrawUtil.appendByte(path, 10 + c);
            }
        }
        return path;
    }

    private void startChoosing() {
        phase = 1;
        subState = 0;
        cursor = 1;
        index = 0;
        // Skips fallen roles but stops at the last index even if that role is down, so selected
        // always names a real role.
        while (index < order.length - 1 && roles[order[index]].statValues[3] <= 0) {
            index++;
        }
        selected = order[index];
    }

    /** Closes the choosing and plays the turn; after giving up it goes to the settling page. */
    public final void end() {
        subState = 0;
        if (gaveUp) {
            phase = 5;
            lootIndex = 0;
            loot = null;
            return;
        }
        actor = 0;
        wait = 0;
        phase = 2;
        if (escapeFailed) {
            escapeFailed = false;
            phase = 3;
        }
    }

    /**
     * The remainder lies strictly between -n and n, so its absolute value gives 0..n-1.
     */
    private int rnd(int n) {
        return Math.abs(random.nextInt() % n);
    }

    /**
     * Falls back to 0 when no column stands, so callers can always index stats with the result.
     */
    private int firstColumn() {
        for (int c = 0; c < columns; c++) {
            if (stats[c][0] > 0) {
                return c;
            }
        }
        return 0;
    }

    private void hitColumn(int c, int damage) {
        // Subtracts half the defense with a floor of 1, then clamps HP at 0. For example 10 damage
        // against defense 6 removes 7.
        stats[c][0] -= Math.max(1, damage - stats[c][3] / 2);
        if (stats[c][0] < 0) {
            stats[c][0] = 0;
        }
    }

    private void heal(int r, int amount) {
        // A fallen role is not raised by healing.
        if (roles[r].statValues[3] > 0) {
            roles[r].statValues[3] += amount;
            Screen.refreshRole(roles[r]);
        }
    }

    /** One role's choice: 0 attack, 1 skill, 2 item, 3 nothing. */
    private void act(BattleRole role) {
        if (role.aiMode == 0) {
            // Targets the first startPos if it names an enemy, otherwise the first standing
            // column. If that target fell earlier in the turn, the attack moves to the first
            // standing column.
            int c = role.startPos == null || role.startPos[0] < 10 ? firstColumn() : role.startPos[0] - 10;
            if (stats[c][0] <= 0) {
                c = firstColumn();
            }
            // Attack plus 0..3; crit is a percent chance of doubling the damage.
            int damage = role.getAttack() + rnd(4);
            if (rnd(100) < role.getCrit()) {
                damage *= 2;
            }
            hitColumn(c, damage);
            show(role.shortName + " 攻击 " + enemyNames[c]);
        } else if (role.aiMode == 1) {
            int slot = role.skillSlot;
            int id = role.effectIds[slot];
            // Skill 9 is paid from HP (statValues[3]); every other skill is paid from MP
            // (statValues[5]). Without enough MP, the message is shown and the role's action
            // passes.
            if (id == 9) {
                role.statValues[3] -= Utils.skillHpCost(role, skillCosts, id);
            } else {
                int cost = Utils.skillMpCost(role, skillCosts, id);
                if (role.statValues[5] < cost) {
                    show("内力不足");
                    return;
                }
                role.statValues[5] -= cost;
            }
            // For example base 20 at level 3 gives 60; damage skills also add half the role's
            // attack per enemy target.
            int power = skillPower[id - 1] * role.skillList[slot].level;
            // Each chosen target is checked: kind 2 skills affect only enemy targets, kind 1 only
            // party targets, and any other pairing does nothing.
            for (int i = 0; role.startPos != null && i < role.startPos.length; i++) {
                if (skillKind[id - 1] == 2 && role.startPos[i] >= 10) {
                    hitColumn(role.startPos[i] - 10, power + role.getAttack() / 2);
                } else if (skillKind[id - 1] == 1 && role.startPos[i] < 10) {
                    heal(role.startPos[i], power);
                }
            }
            // Uses of skill ids below 21 are counted in Skill.heroProgress under the role's
            // teamIndex and slot.
            if (id < 21) {
                Skill.heroProgress[role.teamIndex - 1][slot]++;
            }
            show(role.shortName + " 使出 " + Skill.skillNames[id - 1]);
        } else if (role.aiMode == 2) {
            byte[] item = items[role.itemSlot];
            // An empty stack does nothing; otherwise one item is spent before its effect is
            // applied.
            if (item[1] <= 0) {
                return;
            }
            item[1]--;
            int power = Screen.itemPower[item[0] - 1];
            for (int i = 0; role.startPos != null && i < role.startPos.length; i++) {
                if (Screen.targetKind[item[0] - 1] == 2 && role.startPos[i] >= 10) {
                    hitColumn(role.startPos[i] - 10, power);
                } else if (Screen.targetKind[item[0] - 1] == 1 && role.startPos[i] < 10) {
                    heal(role.startPos[i], power);
                }
            }
            show(role.shortName + " 使用 " + Screen.itemNames[item[0] - 1]);
        }
    }

    private void show(String text) {
        resultMessage = text;
        resultTimer = 12;
    }

    private boolean partyDown() {
        for (int i = 0; i < roles.length; i++) {
            if (roles[i].statValues[3] > 0) {
                return false;
            }
        }
        return true;
    }

    /** Plays the turn a step every eight frames. */
    public final void update() {
        // The message timer counts down on every call, even outside phases 2 and 3.
        if (resultTimer > 0) {
            resultTimer--;
        }
        if ((phase != 2 && phase != 3) || ++wait < 8) {
            return;
        }
        wait = 0;
        if (phase == 2) {
            while (actor < order.length && roles[order[actor]].statValues[3] <= 0) {
                actor++;
            }
            if (actor < order.length) {
                act(roles[order[actor++]]);
                // Checked after each party action, so the turn can end in victory before every
                // role has acted.
                if (livingColumns() == null) {
                    victory();
                }
                return;
            }
            // Every role has acted, so the enemies start from column 0.
            phase = 3;
            actor = 0;
            return;
        }
        while (actor < columns && stats[actor][0] <= 0) {
            actor++;
        }
        // Checked before each enemy action, so a defeat caused by the last hit shows on the next
        // step.
        if (partyDown()) {
            phase = 6;
            tabIndex = 0;
            return;
        }
        if (actor < columns) {
            // Starts at a random role and walks forward to a living one; the partyDown check above
            // ensures the loop ends.
            int r = rnd(roles.length);
            while (roles[r].statValues[3] <= 0) {
                r = (r + 1) % roles.length;
            }
            BattleRole role = roles[r];
            // avoid is a percent chance of taking no damage.
            if (rnd(100) < role.getAvoid()) {
                show(role.shortName + " 闪开了 " + enemyNames[actor]);
            } else {
                // Enemy attack plus 0..2, minus half the role's defense, with at least 1. For
                // example attack 12, roll 1 and defense 8 gives 9.
                role.statValues[3] -= Math.max(1, stats[actor][2] + rnd(3) - role.getDefense() / 2);
                if (role.statValues[3] < 0) {
                    role.statValues[3] = 0;
                }
                show(enemyNames[actor] + " 攻击 " + role.shortName);
            }
            actor++;
            return;
        }
        // With autoRepeat, every role is set to attack the first standing column and the next turn
        // plays without choosing.
        if (autoRepeat) {
            for (int i = 0; i < roles.length; i++) {
                roles[i].aiMode = 0;
                roles[i].startPos = new byte[] { (byte) (10 + firstColumn()) };
            }
            end();
        } else {
            autoChosen = false;
            startChoosing();
        }
    }

    /**
     * Experience and gold to the standing roles, times the paid expMultiplier and goldMultiplier, the
     * drops at dropMultiplier times their chance, then the skills levelled by use. Heroes stop at
     * level 30 until heroLevelCapOpened.
     */
    private void victory() {
        phase = 4;
        menuState = 0;
        selected = 0;
        rewardScroll = 0;
        skillIndex = 0;
        int exp = 0;
        int gold = 0;
        for (int c = 0; c < columns; c++) {
            // The summed experience from all columns goes in full to each standing role rather
            // than being shared among them.
            exp += stats[c][4] * Screen.expMultiplier;
            gold += stats[c][5] * Screen.goldMultiplier;
            // The drop chance is 50 times dropMultiplier percent: 50% at 1, and at 2 every drop is
            // given.
            if (drops[c] > 0 && rnd(100) < 50 * Screen.dropMultiplier) {
                Screen.addItem(drops[c], 1);
                loot = Utils.appendString(loot, "获得 " + Screen.itemNames[drops[c] - 1]);
            }
        }
        Screen.gold += gold;
        rewardLines = new String[] { "金币 +" + gold };
        // Skill levels are recorded before Skill.initHeroProgress so that the loop below lists
        // only the skills that rose.
        byte[][] before = new byte[roles.length][];
        for (int i = 0; i < roles.length; i++) {
            BattleRole r = roles[i];
            if (r.statValues[3] > 0) {
                r.statValues[1] += exp;
                // Each level needs the current level times 100 experience. For example level 3
                // with 350 experience spends 300 and becomes level 4 with 50 left; each level adds
                // 20 to statValues[7] and 3 to statValues[19].
                while (r.statValues[1] >= r.statValues[0] * 100 && (r.statValues[0] < 30 || Screen.heroLevelCapOpened)) {
                    r.statValues[1] -= r.statValues[0] * 100;
                    r.statValues[0]++;
                    r.statValues[7] += 20;
                    r.statValues[19] += 3;
                }
            }
            // Fallen roles are listed too, with the same experience figure, although the loop
            // above gave them none.
            rewardLines = Utils.appendString(rewardLines, r.shortName + " 经验 +" + exp + " 等级 " + r.statValues[0]);
            before[i] = new byte[r.skillList.length];
            for (int j = 0; j < r.skillList.length; j++) {
                before[i][j] = r.skillList[j].level;
            }
        }
        Skill.initHeroProgress(roles);
        skills = null;
        for (int i = 0; i < roles.length; i++) {
            for (int j = 0; j < roles[i].skillList.length; j++) {
                if (roles[i].skillList[j].level > before[i][j]) {
                    skills = Utils.appendString(skills, roles[i].shortName + " 的 "
                            + Skill.skillNames[roles[i].skillList[j].skillId - 1] + " 升到 " + roles[i].skillList[j].level + " 级");
                }
            }
        }
    }

    /** The paid revive: the party stands again and chooses a new turn. */
    public final void revive() {
        Screen.reset();
        startChoosing();
    }

    public final void paint(Graphics g) {
        int w = Screen.width;
        int h = Screen.height;
        int lh = DrawUtil.lineHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0x303048);
        g.fillRect(0, 0, w, h);
        // The max guard avoids dividing by zero when there are no columns; each column gets an
        // equal slice of the width.
        int colW = w / Math.max(1, columns);
        for (int c = 0; c < columns; c++) {
            if (stats[c][0] > 0) {
                g.setColor(0xa04040);
                g.fillRect(c * colW + colW / 2 - 12, 30, 24, 32);
                g.setColor(16777215);
                g.drawString(enemyNames[c], c * colW + colW / 2, 64, 17);
                g.drawString(stats[c][0] + "/" + stats[c][1], c * colW + colW / 2, 64 + lh, 17);
            }
        }
        int partyY = h - 40 - lh * 2;
        for (int i = 0; i < roles.length; i++) {
            BattleRole r = roles[i];
            // Centres role i in its slice of n equal slices. For example with 3 roles and width
            // 240 the centres are 40, 120 and 200.
            int x = w * (2 * i + 1) / (2 * roles.length);
            if (r.animSprite != null) {
                r.animSprite.paint(g, x, partyY);
            }
            g.setColor(i == selected && phase == 1 ? 16776960 : 16777215);
            g.drawString(r.shortName, x, partyY, 17);
            g.drawString("HP " + r.statValues[3] + "/" + r.getMaxHp(), x, partyY + lh, 17);
            g.drawString("MP " + r.statValues[5] + "/" + r.getMp(), x, partyY + lh * 2, 17);
        }
        BattleRole active = roles[order[index]];
        // Target frames are drawn only in the choosing substates 1, 21 and 31.
        if (phase == 1 && (subState == 1 || subState == 21 || subState == 31) && active.startPos != null) {
            g.setColor(16776960);
            for (int i = 0; i < active.startPos.length; i++) {
                int p = active.startPos[i];
                if (p >= 10) {
                    g.drawRect((p - 10) * colW + colW / 2 - 14, 28, 28, 36);
                } else {
                    g.drawRect(w * (2 * p + 1) / (2 * roles.length) - 24, partyY - 2, 48, lh * 3 + 4);
                }
            }
        }
        if (phase == 1 && subState == 0) {
            String[] cells = { "技能", "攻击", "物品", "自动", "逃跑" };
            // Lays out a cross: skill on the left, attack in the centre (cursor 1 at the start),
            // item on the right, auto above and escape below.
            int[][] offsets = { { -1, 0 }, { 0, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
            // the cross sits between the enemies' HP line and the party's names
            int top = 64 + lh * 2;
            // The vertical gap shrinks when the space between the enemy and party rows is short.
            int step = Math.min(lh + 4, (partyY - top - lh) / 2);
            for (int i = 0; i < 5; i++) {
                int x = w / 2 + offsets[i][0] * 44;
                int y = (top + partyY - lh) / 2 + offsets[i][1] * step;
                DrawUtil.drawOutlinedString(g, cells[i], x, y, i == cursor ? 16235883 : 6993587, 0, 17);
            }
        } else if (phase == 1 && subState == 2) {
            for (int i = 0; i < active.effectIds.length; i++) {
                g.setColor(i == skillCursor ? 16776960 : 16777215);
                g.drawString(Skill.skillNames[active.effectIds[i] - 1] + " " + skillCosts[active.effectIds[i] - 1],
                        8 + (i % skillStep) * (w / 2), h / 2 - 20 + (i / skillStep) * lh, 20);
            }
        } else if (phase == 1 && subState == 3 && items != null) {
            for (int i = 0; i < items.length; i++) {
                g.setColor(i == itemCursor ? 16776960 : 16777215);
                g.drawString(Screen.itemNames[items[i][0] - 1] + " x" + items[i][1],
                        8 + (i % itemStep) * (w / 2), h / 2 - 20 + (i / itemStep) * lh, 20);
            }
        } else if (phase == 4) {
            g.setColor(0);
            g.fillRect(10, 20, w - 20, h - 60);
            g.setColor(16777215);
            // Page 0 shows the reward lines and can scroll; any other page shows the single
            // level-up line at skillIndex.
            String[] page = menuState == 0 ? rewardLines : new String[] { skills == null ? "" : skills[skillIndex] };
            int first = menuState == 0 ? Math.min(rewardScroll, Math.max(0, rewardLines.length - 5)) : 0;
            g.drawString("战斗胜利", w / 2, 24, 17);
            for (int i = first; i < page.length && i < first + 5; i++) {
                g.setColor(i == selected + 1 && menuState == 0 ? 16776960 : 16777215);
                g.drawString(page[i], 16, 28 + lh * (1 + i - first), 20);
            }
            // Loot lines start at row 7, below the five reward rows.
            for (int i = 0; menuState == 0 && loot != null && i < loot.length; i++) {
                g.drawString(loot[i], 16, 28 + lh * (7 + i), 20);
            }
        } else if (phase == 5) {
            g.setColor(0);
            g.fillRect(10, 20, w - 20, h - 60);
            g.setColor(16777215);
            // With no loot the failure text is shown; otherwise the current loot line.
            g.drawString(loot == null ? "战斗失败" : loot[lootIndex], w / 2, h / 2, 17);
        } else if (phase == 6) {
            g.setColor(0);
            g.fillRect(10, 20, w - 20, h - 60);
            DrawUtil.drawOutlinedString(g, "原地复活", w / 2, h / 2 - lh, tabIndex == 0 ? 16235883 : 6993587, 0, 17);
            DrawUtil.drawOutlinedString(g, "放弃", w / 2, h / 2 + 4, tabIndex == 1 ? 16235883 : 6993587, 0, 17);
            if (resultDialog != null && resultDialog.active) {
                resultDialog.draw(g);
            }
        }
        // Drawn last so the message appears above every phase's page.
        if (resultTimer > 0 && resultMessage != null) {
            DrawUtil.drawOutlinedString(g, resultMessage, w / 2, 8, 16777215, 0, 17);
        }
    }
}

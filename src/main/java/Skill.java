/*
 * Describes skills and tracks how heroes advance them. Per-skill tables parsed from /txt/skill.txt
 * are indexed by skill id minus one, and a Skill copies its cap, series, needBook and type from
 * them. Static three-row tables hold, per hero slot and effectIds position, the progress made and
 * the threshold for the next level. initHeroProgress resizes progress rows, initMaxProgress
 * resizes and fills thresholds, and updateProgress then turns progress at or over a threshold into
 * levels. levelUpSkill spends points one at a time, and getSkillDescription builds a name and text
 * pair.
 */
import javax.microedition.lcdui.Image;

public final class Skill {

    public byte skillId;
    public byte level;              
    public byte maxLevel;

    public byte series;             
    public byte needBook;           
    public byte type;               

    
    /**
     * Reads no tables: skillId, series, needBook and type stay 0, with level 1 and cap 3 fixed.
     */
    public Skill() {
        level = 1;
        maxLevel = 3;
    }

    
    /**
     * id is 1-based: id 1 reads slot 0 of each table, so id 0 would index -1. The cast keeps only
     * the low byte, and the text file is read and parsed again on every construction.
     */
    public Skill(int id) {
        skillId = (byte) id;
        level = 1;
        loadSkillData();
        // These values are copied, so a later reload of the tables does not reach an existing
        // Skill.
        maxLevel = skillLevelMax[skillId - 1];
        series = skillSeries[skillId - 1];
        needBook = skillNeedBook[skillId - 1];
        type = skillType[skillId - 1];
    }

    public Skill(int id, BattleRole battleRole) {
        skillId = (byte) id;
        level = 1;
        loadSkillData();
        maxLevel = skillLevelMax[skillId - 1];
        series = skillSeries[skillId - 1];
        needBook = skillNeedBook[skillId - 1];
        type = skillType[skillId - 1];
    }

    public final boolean isMaxLevel() {
        // True for any level at or above the cap, so a level pushed past maxLevel still counts as
        // maxed.
        if (level < maxLevel) return false;
        return true;
    }

    
    /**
     * Resizes each hero's progress row to that hero's effectIds length, keeping old values,
     * then fills and settles the max table.
     */
    public static void initHeroProgress(BattleRole[] heroes) {
        // The table always has three rows, so at most three heroes fit. Row h belongs to the hero
        // at position h, while levelUpSkill reads row teamIndex - 1, so the two must agree.
        if (heroProgress == null) {
            heroProgress = new byte[3][];
        }

        // oldProgress holds each previous row so its counts can be copied into the resized row.
        byte[][] oldProgress = new byte[3][];

        for (int h = 0; h < heroes.length; h++) {
            if (heroProgress[h] != null) {
                oldProgress[h] = heroProgress[h];
            }

            // A hero with no effectIds still gets a one-slot row so later indexing by hero does
            // not hit null.
            if (heroes[h].effectIds != null) {
                heroProgress[h] = new byte[heroes[h].effectIds.length];
            } else {
                heroProgress[h] = new byte[1];
            }

            if (oldProgress[h] != null) {
                // The whole old row is copied, so rows may only grow: old [3,1] with three
                // effectIds becomes [3,1,0], but a shorter effectIds throws.
                System.arraycopy(oldProgress[h], 0, heroProgress[h], 0, oldProgress[h].length);
            }
        }

        initMaxProgress(heroes);
    }

    /**
     * Unlike progress rows, a hero without effectIds gets no new max row here.
     */
    private static void initMaxProgress(BattleRole[] heroes) {
        if (heroMaxProgress == null) {
            heroMaxProgress = new byte[3][];
        }

        // Each old row is set aside before its slot is reallocated, so thresholds reached earlier
        // survive.
        byte[][] oldMaxProgress = new byte[3][];

        if (heroes != null) {
            for (int h = 0; h < heroes.length; h++) {
                if (heroMaxProgress[h] != null) {
                    oldMaxProgress[h] = heroMaxProgress[h];
                }

                if (heroes[h].effectIds != null) {
                    heroMaxProgress[h] = new byte[heroes[h].effectIds.length];
                }

                if (oldMaxProgress[h] != null) {
                    System.arraycopy(oldMaxProgress[h], 0, heroMaxProgress[h], 0, oldMaxProgress[h].length);
                }
            }

            for (int h = 0; h < heroes.length; h++) {
                if (heroes[h].effectIds != null) {
                    for (int i = 0; i < heroes[h].effectIds.length; i++) {
                        // Only zero slots get the base threshold, from skillExpMax at effect id
                        // minus one, so thresholds raised earlier stay; effectIds [5,7] with old
                        // row [6] becomes [6, skillExpMax[6]].
                        if (heroMaxProgress[h][i] == 0) {
                            heroMaxProgress[h][i] = skillExpMax[heroes[h].effectIds[i] - 1];
                        }
                    }
                }
            }
        }

        // Runs last because it compares progress with the thresholds set just above.
        updateProgress(heroes);
    }

    
    private static void updateProgress(BattleRole[] heroes) {
        if (heroes == null) {
            return;
        }
        for (int h = 0; h < heroes.length; h++) {
            if (heroes[h].effectIds != null) {
                for (int i = 0; i < heroes[h].effectIds.length; i++) {
                    // Assumes skillList lines up with effectIds by position.
                    if (heroProgress[h][i] >= heroMaxProgress[h][i]) {
                        // Each call settles at most one level per slot: progress 10 against
                        // threshold 6 at level 1 of 3 becomes level 2, progress 4, threshold 14.
                        heroes[h].skillList[i].level++;
                        if (heroes[h].skillList[i].level < heroes[h].skillList[i].maxLevel) {
                            heroProgress[h][i] -= heroMaxProgress[h][i];
                            // Both are bytes, so a threshold raised past 127 wraps negative.
                            heroMaxProgress[h][i] += 8;
                        } else {
                            // At the cap, progress is pinned to the threshold, so a later call
                            // raises the level again and this branch clamps it back.
                            heroProgress[h][i] = heroMaxProgress[h][i];
                            heroes[h].skillList[i].level = heroes[h].skillList[i].maxLevel;
                        }
                    }
                }
            }
        }
    }

    /**
     * Spends one of the hero's skill points (points.skillPoints) to add one progress to the hero's
     * matching skill slot; on reaching the threshold the skill levels and the hero gets that
     * skill's stat bonus.
     */
    public static void levelUpSkill(BattleRole hero, Skill targetSkill) {
        if (hero == null || targetSkill == null) {
            return;
        }
        // skillIndex stays 0 when no effectIds entry matches, and the last match wins if an id
        // repeats. effectIds must be non-null once points are available.
        byte skillIndex = 0;
        if (hero.points.skillPoints > 0) {
            for (byte i = 0; i < hero.effectIds.length; i++) {
                if (hero.effectIds[i] == targetSkill.skillId) {
                    skillIndex = i;
                }
            }
            // A maxed skill takes no point: progress is pinned to the threshold and the level
            // clamped.
            if (targetSkill.isMaxLevel()) {
                heroProgress[hero.teamIndex - 1][skillIndex] = heroMaxProgress[hero.teamIndex - 1][skillIndex];
                targetSkill.level = targetSkill.maxLevel;
            } else {
                // One point buys one progress. With threshold 3, progress 2 at level 1 of 3
                // becomes 3, so the level rises to 2, progress carries over as 0 and the threshold
                // becomes 5; the step is 2 here against 8 in updateProgress.
                heroProgress[hero.teamIndex - 1][skillIndex]++;
                hero.points.skillPoints--;
                if (heroProgress[hero.teamIndex - 1][skillIndex] >= heroMaxProgress[hero.teamIndex - 1][skillIndex]) {
                    targetSkill.level++;
                    // On reaching the cap, progress is left at or above the threshold rather than
                    // reduced.
                    if (targetSkill.level < targetSkill.maxLevel) {
                        heroProgress[hero.teamIndex - 1][skillIndex] -= heroMaxProgress[hero.teamIndex - 1][skillIndex];
                        heroMaxProgress[hero.teamIndex - 1][skillIndex] += 2;
                    }
                    // The bonus is chosen by the skill's name, not its id, and is added for every
                    // level gained including the last; a name outside this list gains nothing.
                    String skillName = skillNames[targetSkill.skillId - 1];
                    if (skillName.equals("碧云心法")) {
                        hero.statValues[4] += 3;
                        hero.statValues[6] += 25;
                        if (targetSkill.isMaxLevel()) {
                        }
                    } else if (skillName.equals("玉女心经")) {
                        hero.statValues[4]++;
                        hero.statValues[6] += 25;
                        hero.statValues[8]++;
                        if (targetSkill.isMaxLevel()) {
                        }
                    } else if (skillName.equals("俯卧撑神功")) {
                        hero.statValues[4] += 20;
                        hero.statValues[8]++;
                        if (targetSkill.isMaxLevel()) {
                        }
                    } else if (skillName.equals("混元功")) {
                        hero.statValues[4] += 2;
                        hero.statValues[6] += 35;
                        hero.statValues[8]++;
                        if (targetSkill.isMaxLevel()) {
                        }
                    } else if (skillName.equals("易筋锻骨心法")) {
                        hero.statValues[6] += 30;
                        hero.statValues[8]++;
                        hero.statValues[4] += 5;
                        if (targetSkill.isMaxLevel()) {
                        }
                    } else if (skillName.equals("纯阳无极功")) {
                        hero.statValues[6] += 35;
                        hero.statValues[7]++;
                        hero.statValues[4] += 5;
                        if (targetSkill.isMaxLevel()) {
                        }
                    } else if (skillName.equals("龙象般若功")) {
                        hero.statValues[6] += 45;
                        hero.statValues[7]++;
                        hero.statValues[4] += 10;
                        if (targetSkill.isMaxLevel()) {
                        }
                    } else if (skillName.equals("小无相功")) {
                        hero.statValues[6] += 40;
                        hero.statValues[8]++;
                        hero.statValues[4] += 5;
                        if (targetSkill.isMaxLevel()) {
                        }
                    } else if (skillName.equals("金刚护体神功")) {
                        hero.statValues[6] += 40;
                        hero.statValues[8] += 2;
                        hero.statValues[4]++;
                        if (targetSkill.isMaxLevel()) {
                        }
                    } else if (skillName.equals("北冥神功")) {
                        hero.statValues[6] += 50;
                        hero.statValues[4] += 5;
                        if (targetSkill.isMaxLevel()) {
                        }
                    } else if (skillName.equals("易筋经")) {
                        hero.statValues[6] += 40;
                        hero.statValues[8]++;
                        hero.statValues[4] += 10;
                        if (targetSkill.isMaxLevel()) {
                        }
                    } else if (skillName.equals("洗髓经")) {
                        hero.statValues[6] += 45;
                        hero.statValues[7]++;
                        hero.statValues[4]++;
                        if (targetSkill.isMaxLevel()) {
                        }
                    } else if (skillName.equals("九阳神功")) {
                        hero.statValues[6] += 50;
                        hero.statValues[7]++;
                        hero.statValues[8]++;
                        hero.statValues[4] += 5;
                    }
                }
                if (GameMIDlet.self.debug) {
                    System.out.println("skillUpdate 技能升级成功");
                }
            }
        }
        // The refresh runs on every call, even when no point was spent.
        Screen.refreshRole(hero);
        Screen.refresh(Screen.partyRoles);
        if (GameMIDlet.self.debug) {
            System.out.println("skillUpdate 技能升级完成");
        }
    }

    public static void loadSkillData() {
        // Every parsed table is indexed by skill id minus one. Each Skill(int) construction runs
        // this again, and initHeroProgress needs skillExpMax from it.
        String skillString = DrawUtil.readText("/txt/skill.txt");
        skillNames = DrawUtil.parseStrings(skillString, "skillName:", "end", "=");
        DrawUtil.parseStrings(skillString, "skillNote:", "end", "=");
        DrawUtil.parseNumbers(skillString, "skillMP:", "end", "=");
        skillIcons = DrawUtil.parseStrings(skillString, "skillIcon:", "end", "=");
        skillSeries = DrawUtil.parseBytes(skillString, "skillSeries:", "end", "=");
        skillNeedBook = DrawUtil.parseBytes(skillString, "skillNeedBook:", "end", "=");
        skillType = DrawUtil.parseBytes(skillString, "skillType:", "end", "=");
        skillLevelMax = DrawUtil.parseBytes(skillString, "skillLevelMax:", "end", "=");
        DrawUtil.parseNumbers(skillString, "skillDamage:", "end", "=");
        DrawUtil.parseBytes(skillString, "skillAddType:", "end", "=");
        skillExpMax = DrawUtil.parseBytes(skillString, "skillExpMax:", "end", "=");
    }

    
    public static void loadSkillIcons() {
        // Needs skillIcons from loadSkillData. Images load once, and later calls return without
        // reloading even if skillIcons changed.
        byte len = (byte) skillIcons.length;
        if (skillImages == null) {
            skillImages = new Image[len];
            for (byte i = 0; i < len; i++) {
                skillImages[i] = DrawUtil.loadImage(skillIcons[i]);
            }
        }
    }

    public static String[] skillNames;

    public static byte[][] heroHistory;
    /**
     * One row per hero slot, one entry per effectIds position: progress made toward the next
     * level.
     */
    public static byte[][] heroProgress;
    /**
     * Same shape: progress needed for the next level, starting from skillExpMax and rising as
     * levels are gained.
     */
    public static byte[][] heroMaxProgress;

    
    /**
     * Base progress threshold per skill, indexed by skill id minus one.
     */
    public static byte[] skillExpMax;

    public static String[] skillIcons;
    public static Image[] skillImages;
    public static byte[] skillSeries;
    public static byte[] skillNeedBook;
    public static byte[] skillLevelMax;
    
    public static byte[] skillType;

    public static String[] getSkillDescription(Skill s) {
        // Returns {name, text}. The text starts with the level when it is positive; ids below 21
        // then get one fixed sentence, and higher ids get bonus text by name.
        String[] result = new String[2];
        StringBuffer buffer = new StringBuffer();
        // description[0..3] pair with statValues indices 4, 6, 8 and 7, and each figure below
        // matches the bonus levelUpSkill adds, so a change to one needs the same change in the
        // other.
        String[] description = {"增加生命总值", "增加内力总值", "增加防御力", "增加攻击力"};
        result[0] = skillNames[s.skillId - 1];

        if (s.level > 0) {
            buffer.append(s.level + "级");
        }
        if (s.skillId < 21) {
            buffer.append(",战斗中使用规定次数后自动升级");
        } else {
            if (result[0].equals("碧云心法")) {
                // Bonus figures are shown only while the skill is below its cap.
                if (!s.isMaxLevel()) {
                    buffer.append(", 每升一级");
                    buffer.append(", " + description[1] + " 25点");
                    buffer.append(", " + description[0] + " 3点" + "。");
                }
            } else if (result[0].equals("玉女心经")) {
                if (!s.isMaxLevel()) {
                    buffer.append(", 每升一级");
                    buffer.append(", " + description[0] + " 1点");
                    buffer.append(", " + description[1] + " 25点");
                    buffer.append(", " + description[2] + " 1点" + "。");
                }
            } else if (result[0].equals("俯卧撑神功")) {
                if (!s.isMaxLevel()) {
                    buffer.append(", 每升一级");
                    buffer.append(", " + description[0] + " 20点");
                    buffer.append(", " + description[2] + " 1点" + "。");
                }
            } else if (result[0].equals("混元功")) {
                buffer.append(", 每升一级");
                if (!s.isMaxLevel()) {
                    buffer.append(", " + description[0] + " 2点");
                    buffer.append(", " + description[1] + " 35点");
                    buffer.append(", " + description[2] + " 1点" + "。");
                }
            } else if (result[0].equals("易筋锻骨心法")) {
                if (!s.isMaxLevel()) {
                    buffer.append(", 每升一级");
                    buffer.append(", " + description[0] + " 5点");
                    buffer.append(", " + description[1] + " 30点");
                    buffer.append(", " + description[2] + " 1点" + "。");
                }
            } else if (result[0].equals("纯阳无极功")) {
                if (!s.isMaxLevel()) {
                    buffer.append(", 每升一级");
                    buffer.append(", " + description[0] + " 5点");
                    buffer.append(", " + description[1] + " 35点");
                    buffer.append(", " + description[3] + " 1点" + "。");
                }
            } else if (result[0].equals("龙象般若功")) {
                if (!s.isMaxLevel()) {
                    buffer.append(", 每升一级");
                    buffer.append(", " + description[0] + " 10点");
                    buffer.append(", " + description[1] + " 45点");
                    buffer.append(", " + description[3] + " 1点" + "。");
                }
            } else if (result[0].equals("小无相功")) {
                if (!s.isMaxLevel()) {
                    buffer.append(", 每升一级");
                    buffer.append(", " + description[0] + " 5点");
                    buffer.append(", " + description[1] + " 40点");
                    buffer.append(", " + description[2] + " 1点" + "。");
                }
            } else if (result[0].equals("金刚护体神功")) {
                if (!s.isMaxLevel()) {
                    buffer.append(", 每升一级");
                    buffer.append(", " + description[0] + " 1点");
                    buffer.append(", " + description[1] + " 40点");
                    buffer.append(", " + description[2] + " 2点" + "。");
                }
            } else if (result[0].equals("北冥神功")) {
                if (!s.isMaxLevel()) {
                    buffer.append(", 每升一级");
                    buffer.append(", " + description[0] + " 5点");
                    buffer.append(", " + description[1] + " 50点" + "。");
                }
            } else if (result[0].equals("易筋经")) {
                if (!s.isMaxLevel()) {
                    buffer.append(", 每升一级");
                    buffer.append(", " + description[0] + " 10点");
                    buffer.append(", " + description[1] + " 40点");
                    buffer.append(", " + description[2] + " 1点" + "。");
                }
            } else if (result[0].equals("洗髓经")) {
                if (!s.isMaxLevel()) {
                    buffer.append(", 每升一级");
                    buffer.append(", " + description[0] + " 1点");
                    buffer.append(", " + description[1] + " 45点");
                    buffer.append(", " + description[3] + " 1点" + "。");
                }
            } else if (result[0].equals("九阳神功")) {
                if (!s.isMaxLevel()) {
                    buffer.append(", 每升一级");
                    buffer.append(", " + description[0] + " 5点");
                    buffer.append(", " + description[1] + " 50点");
                    buffer.append(", " + description[2] + " 1点");
                    buffer.append(", " + description[3] + " 1点" + "。");
                }
            }
        }
        result[1] = buffer.toString();
        return result;
    }
}

/*
 * Static state shared across the game, with the code that fills it and saves it. loadData reads
 * the role and item tables from text resources once, and createRole then builds party members from
 * those tables. arrangeParty places the followers on the leader's recorded trail. Saving takes two
 * steps: collectSaveData turns the current game into saveData, and saveToSlot writes those bytes
 * to one of three record stores and rewrites a shared record that describes all three slots.
 * restoreSaveData reads the same layout back in the same field order, so a field added to one
 * method must be added at the same spot in the other.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's shared data: screen size, party, inventory, gold, the shop's flags and the saves.
 * A role's statValues: 0 level, 1 experience, 3 HP, 5 MP; the rest feed BattleRole's totals.
 */
public final class Screen {
    /**
     * Screen size in pixels; drawSoftKeys clips to it and anchors its two labels at its bottom
     * corners.
     */
    public static short width;
    public static short height;
    public static boolean checkTouchSupport = true;

    // ---------------------------------------------------------------- 队伍
    public static BattleRole[] partyRoles;
    /**
     * Index into partyRoles of the role the others follow; arrangeParty reads its pathPoints, and
     * restoreSaveData sets it back to 0.
     */
    public static byte leaderIndex;
    /** Trail points between one follower and the next. */
    public static int followSpacing;
    /**
     * One {sprite name, folder} pair per role, role id n at index n-1; being non-null also marks
     * loadData as done.
     */
    public static String[][] roleSprites;
    public static String[] speakerNames;
    public static String[] avatarPaths;
    public static String[] flyDeliverySprite = { "fly", "/role/" };
    public static String[] flyPlaySprite = { "fly", "/role/" };
    public static String[] walkDeliverySprite = { "hero1", "/role/" };
    /** 1 is the game as played; flight is sold only in it. */
    public static byte gameMode = 1;

    // ---------------------------------------------------------------- 地图
    public static byte encounterRate;
    public static boolean canFly;
    /**
     * Stage that giving up a lost battle sets ResourceManager.stage back to, as
     * givingUpSettlesTheBattle checks.
     */
    public static byte nextStage = 1;
    /**
     * Lines shown in the message box after a lost battle is given up.
     */
    public static String[] defeatMessages;

    // ---------------------------------------------------------------- 物品
    public static int gold;
    /** {item id, count} for every item held. */
    public static byte[][] items;
    /**
     * Equipment held but not worn, one Equipment object per piece; addEquipment adds count
     * separate pieces.
     */
    public static Vector equipments = new Vector();
    /**
     * Per-item tables indexed by item id minus 1; the battle tests read itemPower[0] for item 1
     * and itemPower[3] for item 4.
     */
    public static String[] itemNames;
    public static byte[] targetKind;
    public static byte[] targetMode;
    public static short[] itemPower;

    // ---------------------------------------------------------------- 商城
    public static boolean boughtFly;
    public static boolean maxUpgradeReached;
    /**
     * While false, BattleTest keeps a level-30 role at level 30 however much experience it gains;
     * once true, the role rises to 31.
     */
    public static boolean heroLevelCapOpened;
    /**
     * Factors on battle rewards: in BattleTest a win worth 15 gold and 20 experience pays 30 and
     * 40 when both factors are 2.
     */
    public static byte expMultiplier = 1;
    public static byte goldMultiplier = 1;
    public static byte dropMultiplier = 1;
    /** Uses left of the bought release of equipment limits. */
    public static int equipLimitUses;

    // ---------------------------------------------------------------- 存档
    public static String saveStore1 = "save1";
    public static String saveStore2 = "save2";
    public static String saveStore3 = "save3";
    public static String extraSaveStore = "saveExtra";
    public static String saveInfoStore = "saveInfo";
    /**
     * While this is false, saveToSlot loads the slot info first, so rewriting saveInfoStore keeps
     * the lines of the other two slots.
     */
    public static boolean saveInfoLoaded;
    public static byte slot;
    /**
     * Bytes from the last collectSaveData; saveToSlot writes them as they are, so collectSaveData
     * must run first.
     */
    public static byte[] saveData;
    /**
     * Summary of each slot, indexed by slot: slotUsed becomes 1 once the slot is saved, and the
     * other arrays hold the leader's name and level and the local time of that save.
     */
    public static byte[] slotUsed = new byte[3];
    public static String[] slotRoleNames = new String[3];
    public static short[] slotLevels = new short[3];
    public static short[] slotYears = new short[3];
    public static byte[] slotMonths = new byte[3];
    public static byte[] slotDays = new byte[3];
    public static byte[] slotHours = new byte[3];
    public static byte[] slotMinutes = new byte[3];
    public static byte[] slotSeconds = new byte[3];

    /**
     * Text of /txt/role.txt, kept by loadData for createRole, which parses it again on each call.
     */
    private static String roleText;

    /** Reads the roles' and items' data files once. */
    public static void loadData() {
        // roleSprites is set only here, so a second call returns at once; createRole needs
        // roleText and roleSprites, so loadData must run before it.
        if (roleSprites != null) {
            return;
        }
        roleText = DrawUtil.readText("/txt/role.txt");
        String text = roleText;
        // Each parse takes the entries between a section label and the following "end"; entry i
        // belongs to role id i+1.
        String[] names = DrawUtil.parseStrings(text, "roleSprite:", "end", "=");
        roleSprites = new String[names.length][];
        for (int i = 0; i < names.length; i++) {
            roleSprites[i] = new String[] { names[i], "/role/" };
        }
        speakerNames = DrawUtil.parseStrings(text, "speaker:", "end", "=");
        avatarPaths = DrawUtil.parseStrings(text, "avatar:", "end", "=");
        defeatMessages = DrawUtil.parseStrings(text, "defeat:", "end", "=");
        // The item tables use the same layout, with entry i belonging to item id i+1.
        text = DrawUtil.readText("/txt/item.txt");
        itemNames = DrawUtil.parseStrings(text, "itemName:", "end", "=");
        targetKind = DrawUtil.parseBytes(text, "itemKind:", "end", "=");
        targetMode = DrawUtil.parseBytes(text, "itemMode:", "end", "=");
        itemPower = DrawUtil.parseNumbers(text, "itemPower:", "end", "=");
    }

    /** A new role of the party from /txt/role.txt; teamIndex counts from 1. */
    public static PlayerRole createRole(int roleId, int teamIndex) {
        String text = roleText;
        PlayerRole role = new PlayerRole();
        role.roleId = (byte) roleId;
        role.teamIndex = (byte) teamIndex;
        role.spriteType = 1;
        // Role ids count from 1, so id n reads entry n-1 of every section; an id of 0, or one past
        // the table, throws ArrayIndexOutOfBoundsException.
        role.shortName = DrawUtil.parseStrings(text, "roleName:", "end", "=")[roleId - 1];
        role.modelPath = roleSprites[roleId - 1][0];
        role.animation = ImageCache.loadEntry(roleSprites[roleId - 1][0], roleSprites[roleId - 1][1]);
        role.setBodyEnabled(true);
        // Starting numbers from roleStats; restoreSaveData overwrites every one of them
        // afterwards.
        role.statValues = DrawUtil.parseCsv(DrawUtil.parseStrings(text, "roleStats:", "end", "=")[roleId - 1]);
        // effectIds keeps the raw skill ids, and skillList holds one Skill per id in the same
        // order, so index j names the same skill in both and in the saved skill data.
        byte[] skills = DrawUtil.parseCsvBytes(DrawUtil.parseStrings(text, "roleSkills:", "end", "=")[roleId - 1]);
        role.effectIds = skills;
        role.skillList = new Skill[skills.length];
        for (int i = 0; i < skills.length; i++) {
            role.skillList[i] = new Skill(skills[i]);
        }
        byte[] equips = DrawUtil.parseCsvBytes(DrawUtil.parseStrings(text, "roleEquip:", "end", "=")[roleId - 1]);
        // There are six slots whatever the file lists; each piece goes into the slot its own
        // getSlot reports, so when two pieces share a slot only the later one stays.
        role.equipSlots = new Equipment[6];
        for (int i = 0; i < equips.length; i++) {
            Equipment e = new Equipment(equips[i]);
            role.equipSlots[e.getSlot()] = e;
        }
        // Skill points first, then talent points.
        int[] rolePoints = DrawUtil.parseCsv(DrawUtil.parseStrings(text, "rolePoints:", "end", "=")[roleId - 1]);
        role.points = new Stats();
        role.points.skillPoints = (short) rolePoints[0];
        role.points.talentPoints = (short) rolePoints[1];
        role.points.hero = role;
        // Trims current HP and MP to the totals that getMaxHp and getMp report for the new role.
        refreshRole(role);
        return role;
    }

    public static void updateSpacing(int speed) {
        // Spreads 18 trail points by speed, with speeds below 1 taken as 1: speed 3 gives a
        // spacing of 6, speed 0 gives 18, and integer division makes speed 4 give 4.
        followSpacing = 18 / (speed < 1 ? 1 : speed);
    }

    /** Puts every follower on the leader's trail, followSpacing points apart. */
    public static void arrangeParty(BattleRole[] roles) {
        BattleRole leader = roles[leaderIndex];
        // Without a recorded trail there is nowhere to place the followers.
        if (leader.pathPoints == null) {
            return;
        }
        // k counts only followers, so the leader's index leaves no gap: follower k uses trail
        // point k*followSpacing, clamped to the last point, so with spacing 6 the first follower
        // reads point 6 and the second point 12.
        int k = 0;
        for (int i = 0; i < roles.length; i++) {
            if (i == leaderIndex) {
                continue;
            }
            k++;
            short[] p = leader.pathPoints[Math.min(k * followSpacing, leader.pathPoints.length - 1)];
            // moved is measured before setPosition, so the animation steps only when a follower
            // really changed place, and then only on ticks that are multiples of its moveInterval.
            boolean moved = roles[i].posX != p[0] || roles[i].posY != p[1];
            roles[i].setPosition(p[0], p[1]);
            roles[i].setDirection(p[2]);
            if (moved && GameCore.canvas.frameTick % roles[i].moveInterval == 0) {
                roles[i].cycleFrame();
            }
        }
    }

    public static void updateFollowers() {
        arrangeParty(partyRoles);
    }

    /**
     * Compares by identity; a null party returns false.
     */
    public static boolean isPartyMember(BaseSprite s) {
        for (int i = 0; partyRoles != null && i < partyRoles.length; i++) {
            if (partyRoles[i] == s) {
                return true;
            }
        }
        return false;
    }

    /** Current HP and MP back within their totals. */
    public static void refreshRole(BattleRole role) {
        // Only lowers the values; HP or MP already below the total stays as it is.
        if (role.statValues[3] > role.getMaxHp()) {
            role.statValues[3] = role.getMaxHp();
        }
        if (role.statValues[5] > role.getMp()) {
            role.statValues[5] = role.getMp();
        }
    }

    public static void refresh(BattleRole[] roles) {
        for (int i = 0; roles != null && i < roles.length; i++) {
            refreshRole(roles[i]);
        }
    }

    /** After a lost battle is settled the party stands again with full HP and MP. */
    public static void reset() {
        // Sets HP and MP to the totals even for roles at 0 HP, which is what stands downed roles
        // up again.
        for (int i = 0; i < partyRoles.length; i++) {
            partyRoles[i].statValues[3] = partyRoles[i].getMaxHp();
            partyRoles[i].statValues[5] = partyRoles[i].getMp();
        }
    }

    public static void addItem(int id, int count) {
        // Stacks onto an existing entry for the same id, so each id has at most one entry.
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i][0] == id) {
                // Caps at 99: holding 95 and adding 10 gives 99.
                items[i][1] = (byte) Math.min(99, items[i][1] + count);
                return;
            }
        }
        // A null items counts as empty, so the first item creates a one-entry array.
        byte[][] grown = new byte[items == null ? 1 : items.length + 1][];
        if (items != null) {
            System.arraycopy(items, 0, grown, 0, items.length);
        }
        grown[grown.length - 1] = new byte[] { (byte) id, (byte) Math.min(99, count) };
        items = grown;
    }

    public static void addEquipment(int typeId, int count) {
        for (int i = 0; i < count; i++) {
            equipments.addElement(new Equipment(typeId));
        }
    }

    /** The soft key labels: 确定 bottom left, 返回 bottom right. */
    public static void drawSoftKeys(Graphics g, boolean left, boolean right) {
        // The clip is reset to the whole screen first, so the labels show even after a caller
        // narrowed it.
        g.setClip(0, 0, width, height);
        if (left) {
            // 16777215 is 0xFFFFFF; anchors 36 and 40 are Graphics.BOTTOM|LEFT and BOTTOM|RIGHT,
            // pinning the labels 6 pixels in from the bottom corners.
            DrawUtil.drawOutlinedString(g, "确定", 6, height - 4, 16777215, 0, 36);
        }
        if (right) {
            DrawUtil.drawOutlinedString(g, "返回", width - 6, height - 4, 16777215, 0, 40);
        }
    }

    // ---------------------------------------------------------------- 存档

    public static void selectSlot(int slotIndex) {
        slot = (byte) slotIndex;
    }

    /** The game as bytes: stage, leader position, party, inventory, gold and the shop's state. */
    public static void collectSaveData() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Only the leader's position and facing are stored; restoreSaveData gives them to role
            // 0 and makes that role the leader.
            BattleRole leader = partyRoles[leaderIndex];
            // restoreSaveData reads every field back in this exact order and width (byte, short,
            // int or boolean).
            out.writeByte(ResourceManager.stage);
            out.writeShort(leader.posX);
            out.writeShort(leader.posY);
            out.writeByte(leader.direction);
            out.writeInt(gold);
            out.writeBoolean(boughtFly);
            out.writeBoolean(maxUpgradeReached);
            out.writeBoolean(heroLevelCapOpened);
            out.writeByte(expMultiplier);
            out.writeByte(goldMultiplier);
            out.writeByte(dropMultiplier);
            out.writeInt(equipLimitUses);
            out.writeByte(partyRoles.length);
            for (int i = 0; i < partyRoles.length; i++) {
                BattleRole r = partyRoles[i];
                out.writeByte(r.roleId);
                // Every stat is written as an int, as many as statValues holds; the reader relies
                // on createRole giving an array of the same length for that role id.
                for (int j = 0; j < r.statValues.length; j++) {
                    out.writeInt(r.statValues[j]);
                }
                out.writeShort(r.points.skillPoints);
                out.writeShort(r.points.talentPoints);
                // Per skill: its level, then Skill.heroProgress and heroMaxProgress at party
                // position i and skill j, so those tables need a row for each party member as long
                // as its skillList.
                for (int j = 0; j < r.skillList.length; j++) {
                    out.writeByte(r.skillList[j].level);
                    out.writeByte(Skill.heroProgress[i][j]);
                    out.writeByte(Skill.heroMaxProgress[i][j]);
                }
                // All six slots are written, empty ones as two zero bytes, so each role takes a
                // fixed 12 bytes here.
                for (int j = 0; j < 6; j++) {
                    writeEquipment(out, r.equipSlots[j]);
                }
            }
            // The item count and each id and count take one byte.
            out.writeByte(items == null ? 0 : items.length);
            for (int i = 0; items != null && i < items.length; i++) {
                out.writeByte(items[i][0]);
                out.writeByte(items[i][1]);
            }
            // The count of unworn equipment is a short, read back by readShort.
            out.writeShort(equipments.size());
            for (int i = 0; i < equipments.size(); i++) {
                writeEquipment(out, (Equipment) equipments.elementAt(i));
            }
            saveData = bytes.toByteArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Two bytes per piece, type then refine level; readEquipment turns type 0 back into an empty
     * slot.
     */
    private static void writeEquipment(DataOutputStream out, Equipment e) throws IOException {
        out.writeByte(e == null ? 0 : e.typeId);
        out.writeByte(e == null ? 0 : e.refineLevel);
    }

    /**
     * Both bytes are read before the check, so an empty slot still uses its two bytes and the
     * stream stays aligned.
     */
    private static Equipment readEquipment(DataInputStream in) throws IOException {
        byte typeId = in.readByte();
        byte refine = in.readByte();
        if (typeId == 0) {
            return null;
        }
        Equipment e = new Equipment(typeId);
        e.refineLevel = refine;
        return e;
    }

    /** Puts a game written by collectSaveData back; the party is built anew from its role ids. */
    public static void restoreSaveData(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ResourceManager.stage = in.readByte();
        short x = in.readShort();
        short y = in.readShort();
        byte dir = in.readByte();
        gold = in.readInt();
        boughtFly = in.readBoolean();
        maxUpgradeReached = in.readBoolean();
        heroLevelCapOpened = in.readBoolean();
        expMultiplier = in.readByte();
        goldMultiplier = in.readByte();
        dropMultiplier = in.readByte();
        equipLimitUses = in.readInt();
        // The saved party size; this new array replaces the old party.
        partyRoles = new BattleRole[in.readByte()];
        // The progress tables are cleared, then rebuilt from the save with one row per party
        // member, sized to that role's skill list, and installed only after every role has been
        // read.
        Skill.heroProgress = null;
        Skill.heroMaxProgress = null;
        byte[][] progress = new byte[partyRoles.length][];
        byte[][] maxProgress = new byte[partyRoles.length][];
        for (int i = 0; i < partyRoles.length; i++) {
            // createRole gives fresh stats, skills and equipment from the tables, with team index
            // i+1, and everything read below overwrites them.
            BattleRole r = createRole(in.readByte(), i + 1);
            partyRoles[i] = r;
            for (int j = 0; j < r.statValues.length; j++) {
                r.statValues[j] = in.readInt();
            }
            r.points.skillPoints = in.readShort();
            r.points.talentPoints = in.readShort();
            progress[i] = new byte[r.skillList.length];
            maxProgress[i] = new byte[r.skillList.length];
            for (int j = 0; j < r.skillList.length; j++) {
                r.skillList[j].level = in.readByte();
                progress[i][j] = in.readByte();
                maxProgress[i][j] = in.readByte();
            }
            // Replaces the default pieces createRole placed, and empties the slots saved as empty.
            for (int j = 0; j < 6; j++) {
                r.equipSlots[j] = readEquipment(in);
            }
        }
        Skill.heroProgress = progress;
        Skill.heroMaxProgress = maxProgress;
        // Refilled through addItem, which also merges duplicate ids and caps counts at 99.
        items = null;
        for (int n = in.readByte(); n > 0; n--) {
            addItem(in.readByte(), in.readByte());
        }
        equipments.removeAllElements();
        for (int n = in.readShort(); n > 0; n--) {
            equipments.addElement(readEquipment(in));
        }
        // Role 0 becomes the leader and takes the saved position and facing.
        leaderIndex = 0;
        partyRoles[0].setPosition(x, y);
        partyRoles[0].setDirection(dir);
    }

    /** The record store of slot slotIndex, 0 to 2. */
    public static String storeName(int slotIndex) {
        // Any index other than 0 or 1 gives saveStore3.
        return slotIndex == 0 ? saveStore1 : slotIndex == 1 ? saveStore2 : saveStore3;
    }

    /** Writes saveData into the slot's store and the slot's line into saveInfoStore. */
    public static void saveToSlot(int slotIndex) {
        try {
            // The game bytes go in first; if this throws, the info update is skipped too, since
            // both are in one try.
            writeRecord(storeName(slotIndex), saveData);
            // The info arrays are loaded before one slot's line changes, because all three lines
            // are rewritten together below.
            if (!saveInfoLoaded) {
                loadSaveInfo();
            }
            Calendar now = Calendar.getInstance();
            slotUsed[slotIndex] = 1;
            // The summary takes the current leader's name and its level, statValues[0].
            slotRoleNames[slotIndex] = partyRoles[leaderIndex].shortName;
            slotLevels[slotIndex] = (short) partyRoles[leaderIndex].statValues[0];
            slotYears[slotIndex] = (short) now.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so 1 is added; HOUR_OF_DAY runs from 0 to 23.
            slotMonths[slotIndex] = (byte) (now.get(Calendar.MONTH) + 1);
            slotDays[slotIndex] = (byte) now.get(Calendar.DAY_OF_MONTH);
            slotHours[slotIndex] = (byte) now.get(Calendar.HOUR_OF_DAY);
            slotMinutes[slotIndex] = (byte) now.get(Calendar.MINUTE);
            slotSeconds[slotIndex] = (byte) now.get(Calendar.SECOND);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // All three slots are written, unused ones with an empty name, because writeUTF throws
            // on null.
            for (int i = 0; i < 3; i++) {
                out.writeByte(slotUsed[i]);
                out.writeUTF(slotRoleNames[i] == null ? "" : slotRoleNames[i]);
                out.writeShort(slotLevels[i]);
                out.writeShort(slotYears[i]);
                out.writeByte(slotMonths[i]);
                out.writeByte(slotDays[i]);
                out.writeByte(slotHours[i]);
                out.writeByte(slotMinutes[i]);
                out.writeByte(slotSeconds[i]);
            }
            writeRecord(saveInfoStore, bytes.toByteArray());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** The info of the three slots from saveInfoStore; without it every slot reads as unused. */
    public static void loadSaveInfo() {
        try {
            byte[] data = readRecord(saveInfoStore);
            // With no store or no record, the arrays stay as they are.
            if (data == null) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Reads the three lines in the order saveToSlot writes them.
            for (int i = 0; i < 3; i++) {
                slotUsed[i] = in.readByte();
                slotRoleNames[i] = in.readUTF();
                slotLevels[i] = in.readShort();
                slotYears[i] = in.readShort();
                slotMonths[i] = in.readByte();
                slotDays[i] = in.readByte();
                slotHours[i] = in.readByte();
                slotMinutes[i] = in.readByte();
                slotSeconds[i] = in.readByte();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Record 1 of the store, replaced or added. */
    public static void writeRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // Record ids in a new store start at 1, so the first addRecord makes the record 1 that
        // later calls overwrite.
        if (rs.getNumRecords() > 0) {
            rs.setRecord(1, data, 0, data.length);
        } else {
            rs.addRecord(data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /** Record 1 of the store, or null when there is none. */
    public static byte[] readRecord(String name) throws RecordStoreException {
        // Listing the stores first avoids openRecordStore with create set to false, which throws
        // for a missing store; listRecordStores returns null when there are none, and the loop
        // allows that.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals(name)) {
                RecordStore rs = RecordStore.openRecordStore(name, false);
                byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
                rs.closeRecordStore();
                return data;
            }
        }
        return null;
    }
}

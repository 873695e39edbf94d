/**
 * One piece of equipment. typeTable holds a row a type from /txt/equip.txt, typeId counting from
 * 1: kind (1 weapon, 2 armour, 3 ring, 4 necklace, 5 bracelet, 6 shoes), attack, defense, HP,
 * weight, hit, avoid, crit, MP.
 */
public final class Equipment {
    public static short[][] typeTable;
    public static String[] typeNames;

    public byte typeId;
    public short weight;
    public short bonusWeight;
    public byte refineLevel;
    public short hit;
    public short avoid;
    public short crit;
    public short mp;

    public Equipment(int typeId) {
        // The table is read on the first construction.
        if (typeTable == null) {
            loadTypeTable();
        }
        this.typeId = (byte) typeId;
        short[] row = typeTable[typeId - 1];
        // These are copied per piece; attack, defense and HP are read from the table each time so
        // refinement applies.
        weight = row[4];
        hit = row[5];
        avoid = row[6];
        crit = row[7];
        mp = row[8];
    }

    public static void loadTypeTable() {
        String text = DrawUtil.readText("/txt/equip.txt");
        String[] rows = DrawUtil.parseStrings(text, "equip:", "end", "=");
        typeNames = DrawUtil.parseStrings(text, "equipName:", "end", "=");
        typeTable = new short[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            int[] values = DrawUtil.parseCsv(rows[i]);
            typeTable[i] = new short[values.length];
            for (int j = 0; j < values.length; j++) {
                typeTable[i][j] = (short) values[j];
            }
        }
    }

    /** The role's slot 0..5 this piece goes in. */
    public final int getSlot() {
        // Kind 1..6 becomes slot 0..5.
        return typeTable[typeId - 1][0] - 1;
    }

    /** Each refine level adds a tenth of the base. */
    public final int getAttack() {
        // Integer maths. Example: base 20 at refine 3 gives 26.
        return typeTable[typeId - 1][1] * (10 + refineLevel) / 10;
    }

    public final int getDefense() {
        return typeTable[typeId - 1][2] * (10 + refineLevel) / 10;
    }

    public final int getMaxHp() {
        return typeTable[typeId - 1][3];
    }

    /** Two crit a refine level on weapons. */
    public final int getCritBonus() {
        return typeTable[typeId - 1][0] == 1 ? refineLevel * 2 : 0;
    }
}

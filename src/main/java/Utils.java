/**
 * Array helpers and the price of a skill in a battle.
 */
public final class Utils {

    /**
     * A null list counts as empty.
     */
    public static String[] appendString(String[] list, String s) {
        String[] out = new String[list == null ? 1 : list.length + 1];
        if (list != null) {
            System.arraycopy(list, 0, out, 0, list.length);
        }
        out[out.length - 1] = s;
        return out;
    }

    /** Sorts a copy, smallest first. */
    public static byte[] sortBytes(byte[] list) {
        // The sort works on a copy, so the caller's array is left as it is.
        byte[] out = new byte[list.length];
        System.arraycopy(list, 0, out, 0, list.length);
        for (int i = 1; i < out.length; i++) {
            byte v = out[i];
            int j = i - 1;
            while (j >= 0 && out[j] > v) {
                out[j + 1] = out[j];
                j--;
            }
            out[j + 1] = v;
        }
        return out;
    }

    /** The role's level in the skill, 1 when it does not hold it. */
    private static int skillLevel(BattleRole role, int skillId) {
        for (int i = 0; role.skillList != null && i < role.skillList.length; i++) {
            if (role.skillList[i] != null && role.skillList[i].skillId == skillId) {
                return role.skillList[i].level;
            }
        }
        // An unheld skill is priced at level 1, which is the table's base.
        return 1;
    }

    /** HP a life-paid skill (effect 9) costs: the table's price plus half of it per level past 1. */
    public static short skillHpCost(BattleRole role, short[] costs, int skillId) {
        // Skill ids count from 1.
        int base = costs[skillId - 1];
        // Integer division: base 10 at level 3 costs 10 + 20 / 2 = 20.
        return (short) (base + base * (skillLevel(role, skillId) - 1) / 2);
    }

    /** MP a skill costs: the table's price plus a quarter of it per level past 1. */
    public static short skillMpCost(BattleRole role, short[] costs, int skillId) {
        int base = costs[skillId - 1];
        // Base 10 at level 2 costs 10 + 10 / 4 = 12; at level 3 it costs 15.
        return (short) (base + base * (skillLevel(role, skillId) - 1) / 4);
    }
}

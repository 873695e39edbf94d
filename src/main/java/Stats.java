/**
 * Mutable record of text rows, point counts, combat figures and display flags, plus a linked
 * BattleRole.
 */
public final class Stats {

    public String label;
    public String[][] textRows;

    public short talentPoints;
    public short skillPoints;
    public short attack;
    public short defense;
    public short speed;

    public boolean selected;
    public boolean visible;
    public boolean enabled;

    public BattleRole hero;
}

package unnamed;

/**
 * One tower type of the towers file. stats[row][level]: row 0 is the power, then COST, RATE
 * (tenths of a second between volleys), RANGE (px) and TARGET_ROW (targets held at once).
 * damageFactors holds one percentage per unit type; 0 means the tower does not aim at it.
 */
public final class TowerType {
    public static final int COST = 1;
    public static final int RATE = 2;
    public static final int RANGE = 3;
    public static final int TARGET_ROW = 4;
    public String name;
    public String description;
    public int kind;
    public int maxLevel;
    public int splash;
    /**
     * 1 keeps the facing fixed.
     */
    public int noTurn;
    public int[][] stats;
    public int[] damageFactors;

    /**
     * Record layout: name, description, kind, maxLevel, splash, noTurn, then 5 rows of maxLevel
     * 2-byte values, then a count byte and one 1-byte factor per unit type.
     */
    public final void read(ByteReader reader) {
        name = reader.readString();
        description = reader.readString();
        kind = reader.readByte();
        maxLevel = reader.readByte();
        splash = reader.readByte();
        noTurn = reader.readByte();
        stats = new int[5][maxLevel];
        for (int row = 0; row < stats.length; row++) {
            for (int level = 0; level < maxLevel; level++) {
                stats[row][level] = reader.readInt(2);
            }
        }
        damageFactors = new int[reader.readByte()];
        for (int i = 0; i < damageFactors.length; i++) {
            damageFactors[i] = reader.readInt(1);
        }
    }
}

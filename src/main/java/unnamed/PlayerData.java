package unnamed;

/**
 * What the player has earned across battles. ShopScreen loads it from RMS at start, spends the
 * honor and saves it; GameCanvas applies the levels to the towers and starts the base at baseHp.
 */
public final class PlayerData {
    public static int honor;
    public static int powerLevel;
    public static int rateLevel;
    public static int rangeLevel;
    public static int baseHp = 10;
    /**
     * Row level - 1: the honor price of that level, then the power, rate and range percentages.
     * The rate stat is a fire interval, so its percentages are negative.
     */
    public static final int[][] upgradeTable = {{15, 10, -10, 10}, {40, 20, -20, 20}, {80, 30, -30, 30}};
}

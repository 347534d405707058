package unnamed;

/**
 * One wave of a stage, filled by GameCanvas.loadStage. speed is the move interval in ms per
 * pixel, damage the base HP lost per escaped enemy. entranceMode 9 alternates entrances 0 and 1;
 * spawnPattern 2 spawns in threes and 3 side by side.
 */
public final class StageInfo {
    public int spawnPattern;
    public int count;
    public int hp;
    public int unitType;
    public int speed;
    public int bounty;
    public int entranceMode;
    public int damage;
}

package unnamed;

/**
 * The game's side of the community screen: plays a level for a challenge.
 */
public interface Handler {
    /**
     * levelId is the challenge's level, or null for a new challenge on a level the game picks.
     */
    void startLevel(String levelId);
}

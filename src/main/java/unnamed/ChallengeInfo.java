package unnamed;

/**
 * One challenge as the community server lists it. kind 0 is between two players, kind 5 is open
 * to all.
 */
public final class ChallengeInfo {
    public String id;
    public int kind;
    public String levelId;
    public String challengerUid;
    public String name;
    // Text of the details page.
    public String info;
}

package unnamed;

/**
 * The challenge whose details page is shown.
 */
public final class Selection {
    public static ChallengeInfo selectedChallenge;
}

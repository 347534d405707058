/*
 * Refetches the owned challenge page and swaps a rebuilt owned list in for whichever list was
 * showing. Unlike ClearOtherThread, it leaves the list inactive and unfocused, then ends the
 * loading indicator.
 */
package unnamed;

final class ReloadOtherThread extends Thread {
    private ChallengeMenu owner;

    ReloadOtherThread(final ChallengeMenu owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ChallengeMenu.fetchOwnedPage(this.owner);
        this.owner.children.removeElement(this.owner.ownedPanel);
        this.owner.children.removeElement(this.owner.otherPanel);
        this.owner.buildOwnedPanel();
        this.owner.add(this.owner.ownedPanel);
        if (this.owner.otherPanel != null) {
            this.owner.otherPanel.active = false;
        }
        GameState.endLoading();
    }
}

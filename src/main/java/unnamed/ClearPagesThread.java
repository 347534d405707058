/*
 * A background job for paging the second list. It fetches the page named by otherPageIndex, swaps
 * in a rebuilt second list, activates and focuses it, and ends the loading indicator that
 * reloadOtherPage started.
 */
package unnamed;

final class ClearPagesThread extends Thread {
    private ChallengeMenu owner;

    ClearPagesThread(final ChallengeMenu owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ChallengeMenu.fetchOtherPage(this.owner);
        this.owner.children.removeElement(this.owner.ownedPanel);
        this.owner.children.removeElement(this.owner.otherPanel);
        this.owner.buildOtherPanel();
        this.owner.add(this.owner.otherPanel);
        if (this.owner.ownedPanel != null) {
            this.owner.ownedPanel.active = false;
        }
        this.owner.otherPanel.active = true;
        this.owner.otherPanel.focus();
        GameState.endLoading();
    }
}

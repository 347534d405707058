/*
 * Started on the first switch to the second list. It fetches that list's page, removes the owned
 * list and any earlier second list, and adds the newly built one with focus. It then ends the
 * loading indicator that onItemEvent showed.
 */
package unnamed;

final class ReloadThread extends Thread {
    private ChallengeMenu owner;

    ReloadThread(final ChallengeMenu owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ChallengeMenu.fetchOtherPage(this.owner);
        this.owner.children.removeElement(this.owner.ownedPanel);
        if (this.owner.otherPanel != null) {
            this.owner.children.removeElement(this.owner.otherPanel);
        }
        this.owner.buildOtherPanel();
        this.owner.add(this.owner.otherPanel);
        this.owner.otherPanel.active = true;
        if (this.owner.ownedPanel != null) {
            this.owner.ownedPanel.active = false;
        }
        this.owner.otherPanel.focus();
        GameState.endLoading();
    }
}

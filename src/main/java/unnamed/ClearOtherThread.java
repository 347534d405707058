/*
 * A background job that refetches the owned challenge page and replaces whichever list was showing
 * with a rebuilt owned list. It makes the new list active and focused, then ends the loading
 * indicator that reloadPage showed.
 */
package unnamed;

final class ClearOtherThread extends Thread {
    private ChallengeMenu owner;

    ClearOtherThread(final ChallengeMenu owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ChallengeMenu.fetchOwnedPage(this.owner);
        this.owner.children.removeElement(this.owner.ownedPanel);
        this.owner.children.removeElement(this.owner.otherPanel);
        this.owner.buildOwnedPanel();
        this.owner.add(this.owner.ownedPanel);
        this.owner.ownedPanel.active = true;
        if (this.owner.otherPanel != null) {
            this.owner.otherPanel.active = false;
        }
        this.owner.ownedPanel.focus();
        GameState.endLoading();
    }
}

package unnamed;

final class ClearPagesThread extends Thread {
    private ChallengeOwner owner;

    ClearPagesThread(final ChallengeOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.arenaButton = null;
        ChallengeOwner.resetOwnedPage(this.owner);
        this.owner.children.removeElement(this.owner.ownedPanel);
        this.owner.children.removeElement(this.owner.otherPanel);
        ChallengeOwner.reloadOwnedPage(this.owner);
        this.owner.add(this.owner.otherPanel);
        if (this.owner.ownedPanel != null) {
            this.owner.ownedPanel.active = false;
        }
        this.owner.otherPanel.active = true;
        this.owner.otherPanel.focus();
        GameState.endLoading();
    }
}

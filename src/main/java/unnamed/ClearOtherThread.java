package unnamed;

final class ClearOtherThread extends Thread {
    private ChallengeOwner owner;

    ClearOtherThread(final ChallengeOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.otherButton = null;
        ChallengeOwner.resetOtherPage(this.owner);
        this.owner.children.removeElement(this.owner.ownedPanel);
        this.owner.children.removeElement(this.owner.otherPanel);
        ChallengeOwner.reloadOtherPage(this.owner);
        this.owner.add(this.owner.ownedPanel);
        this.owner.ownedPanel.active = true;
        if (this.owner.otherPanel != null) {
            this.owner.otherPanel.active = false;
        }
        this.owner.ownedPanel.focus();
        GameState.endLoading();
    }
}

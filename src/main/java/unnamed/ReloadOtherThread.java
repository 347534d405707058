package unnamed;

final class ReloadOtherThread extends Thread {
    private ChallengeOther owner;

    ReloadOtherThread(final ChallengeOther owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ChallengeOther.resetPageState(this.owner);
        this.owner.children.removeElement(this.owner.startButton);
        this.owner.children.removeElement(this.owner.otherPanel);
        this.owner.buildOwnedPanel();
        this.owner.add(this.owner.startButton);
        if (this.owner.otherPanel != null) {
            this.owner.otherPanel.active = false;
        }
        GameState.endLoading();
    }
}

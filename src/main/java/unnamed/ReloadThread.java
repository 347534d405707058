package unnamed;

final class ReloadThread extends Thread {
    private ChallengeOther owner;

    ReloadThread(final ChallengeOther owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ChallengeOther.clearPageState(this.owner);
        this.owner.children.removeElement(this.owner.startButton);
        if (this.owner.otherPanel != null) {
            this.owner.children.removeElement(this.owner.otherPanel);
        }
        this.owner.buildOtherPanel();
        this.owner.add(this.owner.otherPanel);
        this.owner.otherPanel.active = true;
        if (this.owner.startButton != null) {
            this.owner.startButton.active = false;
        }
        this.owner.otherPanel.focus();
        GameState.endLoading();
    }
}

/*
 * Runs one tick per update(), then applies any pending state and resets frameCount, or otherwise
 * counts the frame.
 */
package unnamed;

public abstract class StateMachine {
    public int state;
    /**
     * -1 means no change is pending; any other value is entered after the next tick.
     */
    public int pendingState;
    public int frameCount;

    public StateMachine() {
        this.state = 0;
        this.pendingState = -1;
    }

    public abstract void enterState(int newState);

    public abstract void tick();

    public void update() {
        this.tick();
        if (this.pendingState != -1) {
            int next = this.pendingState;
            this.pendingState = -1;
            this.enterState(next);
            this.state = next;
            this.frameCount = 0;
        } else {
            ++this.frameCount;
        }
    }
}

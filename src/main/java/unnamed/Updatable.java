package unnamed;

/**
 * Something advanced once per battle frame.
 */
public interface Updatable {
    void update();
}

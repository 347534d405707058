package unnamed;

/**
 * Receives the answer of a Dialog or a TaskRunner prompt: the id it was shown with and the
 * button pressed (8 yes, 16 no, 4 back).
 */
public interface Tickable {
    void onResult(int id, int choice);
}

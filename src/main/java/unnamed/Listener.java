package unnamed;

/**
 * Receives the events of a widget: the widget, and the response code of the key that fired.
 */
public interface Listener {
    void onItemEvent(Object o, int n);
}

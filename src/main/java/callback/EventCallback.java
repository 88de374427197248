package callback;

/**
 * Receives the events of a Tracker subscription, on the main thread.
 */
public interface EventCallback<T> {
    void call(T t);
}

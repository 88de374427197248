package bus;

/**
 * One post on the Tracker bus: the tag it was posted under and its data.
 */
public class BusEvent<T> {
    private final String tag;
    private final T data;

    public BusEvent(String tag, T data) {
        this.tag = tag;
        this.data = data;
    }

    public String getTag() {
        return tag;
    }

    public T getData() {
        return data;
    }
}

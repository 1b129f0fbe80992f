package nl.zalretor.bridge;

/**
 * A bus event as it crosses the bridge: the event's simple class name and its Gson JSON. The
 * field names are the keys on the wire.
 */
public final class EventParcel {
    private final String name;
    private final String json;

    public EventParcel(String name, String json) {
        this.name = name;
        this.json = json;
    }

    public String getName() {
        return name;
    }

    public String getJson() {
        return json;
    }
}

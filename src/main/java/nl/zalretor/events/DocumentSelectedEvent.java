/*
 * Immutable holder for one path string, fixed at construction and stored unchecked.
 */
package nl.zalretor.events;

public class DocumentSelectedEvent {
    private final String path;

    public DocumentSelectedEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }
}

/*
 * Immutable pair of an idle flag and a status string. Both are fixed in the constructor, and the
 * text may be null.
 */
package nl.zalretor.events;

public class PrinterStatusEvent {

    private final boolean isIdle;
    private final String statusText;

    public PrinterStatusEvent(boolean idle, String statusText) {
        this.isIdle = idle;
        this.statusText = statusText;
    }

    public String getStatusText() {
        return this.statusText;
    }

    public boolean isIdle() {
        return this.isIdle;
    }
}

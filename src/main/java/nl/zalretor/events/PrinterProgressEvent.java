/*
 * Carries a progress value and a page count for one report. The fields have no setters, so they
 * stay as constructed.
 */
package nl.zalretor.events;

public class PrinterProgressEvent {

    private int pages;
    private float progress;

    /**
     * Progress comes first and the page count second, which is the reverse of the field order.
     * getTotalPages returns that count.
     */
    public PrinterProgressEvent(float progress, int pages)
    {
        this.progress = progress;
        this.pages = pages;
    }

    public float getProgress() {
        return progress;
    }

    public int getTotalPages() {
        return pages;
    }
}

package jp.co.fenrovex.android.genie;

/**
 * Settings of one render: the output size and the page range text ("" for every page).
 */
public class RenderSettings {
    final PrintSize printSize;
    final String pageRange;

    public RenderSettings(PrintSize printSize, String pageRange) {
        if (printSize == null) {
            throw new IllegalArgumentException("Invalid print size");
        }
        this.printSize = printSize;
        this.pageRange = pageRange;
    }
}

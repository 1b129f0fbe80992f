package jp.co.fenrovex.bsd.ad.sdk.core.cache;

/**
 * Print settings: media source, paper size, media type, border mode,
 * color mode, duplex mode and quality.
 */

public final class PrintSettings {

    public int mediaSource;
    public int papersize;
    public int mediatype;
    public int borderlessPrint;
    public int colorMode;
    public int duplexPrint;
    public int quality;
    public int copies;

    /** Creates print settings with default values. */
    public PrintSettings() {

        // initialize members
        this.mediaSource = 1;
        // -1 marks a field not yet filled by buildSettings; only mediaSource starts at 1.
        this.papersize = -1;
        this.mediatype = -1;
        this.borderlessPrint = -1;
        this.colorMode = -1;
        this.duplexPrint = -1;
        this.quality = -1;
        this.copies = 1;
    }

    /** Copies print settings from other print settings. */
    public PrintSettings(PrintSettings settings) {

        // report null references as errors
        if (settings == null) {
            throw new IllegalArgumentException("settings cannot be null");
        }

        // otherwise allow operation
        this.mediaSource = settings.mediaSource;
        // Every field is a primitive, so the copy shares nothing with its source.
        this.papersize = settings.papersize;
        this.mediatype = settings.mediatype;
        this.borderlessPrint = settings.borderlessPrint;
        this.colorMode = settings.colorMode;
        this.duplexPrint = settings.duplexPrint;
        this.quality = settings.quality;
        this.copies = settings.copies;
    }

}

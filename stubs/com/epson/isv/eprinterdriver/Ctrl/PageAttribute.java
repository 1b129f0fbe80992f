// Stand-in for the Epson ISV ePrinter driver SDK's PageAttribute (vendor library, not available):
// paper size, media type and quality of a job.
package com.epson.isv.eprinterdriver.Ctrl;

public class PageAttribute {
    final int mediaSizeId;
    final int mediaTypeId;
    final int quality;

    public PageAttribute(int mediaSizeId, int mediaTypeId, int quality) {
        this.mediaSizeId = mediaSizeId;
        this.mediaTypeId = mediaTypeId;
        this.quality = quality;
    }
}

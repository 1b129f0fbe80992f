/*
 * Wraps the PDFDocument a render reads. The constructor is private, so every instance comes from
 * createPDFTarget, which throws IllegalArgumentException for a null document.
 */
package jp.co.fenrovex.android.genie;

import jp.co.fenrovex.android.genie.pdf.PDFDocument;

/**
 * The document a render reads.
 */
public class RenderTarget {
    final PDFDocument document;

    private RenderTarget(PDFDocument document) {
        this.document = document;
    }

    public static RenderTarget createPDFTarget(PDFDocument document) {
        if (document == null) {
            throw new IllegalArgumentException("Invalid document");
        }
        return new RenderTarget(document);
    }
}

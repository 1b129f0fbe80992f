package com.hp.apdk;

/**
 * PCL compression method 9. Only its constructors are used; rows are sent unencoded.
 */
public class Mode9 extends Compressor {
    public Mode9(int dpi, int samples) {
    }

    public Mode9(int dpi) {
        this(dpi, 1);
    }
}

package com.hp.apdk;

/**
 * What the pipeline does for a print mode. Flags hold 0 for false and 1 for true.
 */
public class PipeConfigTable {
    public int bResSynth;
    public int bErnie;
    public int bPixelReplicate;
    public int bColorImage;
    public int bCompress;
    public HALFTONING_ALGORITHM eHT;
}

package com.hp.apdk;

/**
 * The halftone tables of a print mode.
 */
public class ColorMap {
    public int[] ulMap1;
    public int[] ulMap2;
    public int[] ulMap3;
}

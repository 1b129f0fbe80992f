package com.hp.apdk;

/**
 * Tables shared by the encoder.
 */
public final class Globals {
    /** The empty plane. */
    public static final byte[] zero = new byte[0];
    /**
     * Halftone table for print modes. Rows go to the printer as 24-bit RGB, which the printer
     * halftones itself, so the host side has no table.
     */
    public static final byte[] HTBinary_open = new byte[0];

    private Globals() {
    }
}

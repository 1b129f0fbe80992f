package com.hp.apdk;

/**
 * Paper sizes. The value is the PCL page size code (ESC &l#A); the sizes are in micrometres.
 */
public enum PAPER_SIZE {
    LETTER(2, 215900, 279400),
    A4(26, 210000, 297000),
    LEGAL(3, 215900, 355600),
    A5(25, 148000, 210000),
    EXECUTIVE(1, 184150, 266700),
    A6(24, 105000, 148000),
    UNSUPPORTED_SIZE(-1, 0, 0);

    private final int value;
    private final int widthMicrons;
    private final int heightMicrons;

    PAPER_SIZE(int value, int widthMicrons, int heightMicrons) {
        this.value = value;
        this.widthMicrons = widthMicrons;
        this.heightMicrons = heightMicrons;
    }

    public int getValue() {
        return value;
    }

    /** UNSUPPORTED_SIZE for a value that names no size. */
    public static PAPER_SIZE forValue(int value) {
        for (PAPER_SIZE size : values()) {
            if (size.value == value)
                return size;
        }
        return UNSUPPORTED_SIZE;
    }

    /** The width in dots at the given resolution, rounded. */
    public int widthDots(int dpi) {
        return (int) Math.round(widthMicrons * (double) dpi / 25400);
    }

    /** The height in dots at the given resolution, rounded. */
    public int heightDots(int dpi) {
        return (int) Math.round(heightMicrons * (double) dpi / 25400);
    }
}

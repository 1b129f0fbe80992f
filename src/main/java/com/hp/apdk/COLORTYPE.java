package com.hp.apdk;

/**
 * Raster planes. MAX_COLORTYPE is the plane count.
 */
public enum COLORTYPE {
    COLORTYPE_COLOR(0),
    COLORTYPE_BLACK(1),
    MAX_COLORTYPE(2);

    private final int value;

    COLORTYPE(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

package com.hp.apdk;

/**
 * Pen sets. Values up to MAX_PEN_TYPE are real pens; MAX_COMPATIBLE_PENS is the number of pen
 * slots a PrintMode keeps.
 */
public enum PEN_TYPE {
    BOTH_PENS(0),
    MAX_PEN_TYPE(0),
    DUMMY_PEN(1),
    MAX_COMPATIBLE_PENS(1);

    private final int value;

    PEN_TYPE(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

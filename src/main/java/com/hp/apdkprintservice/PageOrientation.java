package com.hp.apdkprintservice;

/**
 * Orientation modes, converted to and from integers by declaration order; forValue throws for
 * out-of-range values.
 */
public enum PageOrientation {
	AUTOMATIC,
	PORTRAIT,
	LANDSCAPE_CC90,
	LANDSCAPE_CC270;
	
    public static PageOrientation forValue(int value) {
        return PageOrientation.values()[value];
    }
    
    public int getValue() {
        return ordinal();
    }
}

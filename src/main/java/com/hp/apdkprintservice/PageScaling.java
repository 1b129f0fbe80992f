package com.hp.apdkprintservice;

/**
 * Scaling modes, converted to and from ordinals; forValue throws for out-of-range values.
 */
public enum PageScaling {
	NOSCALING,
	FITPAGE,
	FULLPAGECROP;
	
    public static PageScaling forValue(int value) {
        return PageScaling.values()[value];
    }
    
    public int getValue() {
        return ordinal();
    }
}

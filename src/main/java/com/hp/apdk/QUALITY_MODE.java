package com.hp.apdk;

public enum QUALITY_MODE {
	QUALITY_NORMAL, 
    QUALITY_DRAFT,
    QUALITY_BEST,
    QUALITY_HIGHRES_PHOTO,
    QUALITY_FASTDRAFT,
    QUALITY_AUTO,
    QUALITY_FASTNORMAL,
    MAX_QUALITY_MODE;

    /**
     * Indexes into declaration order, so values outside 0..7 throw. Reordering the constants
     * changes every stored number.
     */
    public static QUALITY_MODE forValue(int value)
    {
        return values()[value];
    }

    public int getValue()
    {
        return this.ordinal();
    }

}

package com.hp.apdk;

import java.util.HashMap;

public enum Quality {
    qualityAuto(-3),  qualityFastDraft(-2), qualityDraft(-1), qualityNormal(0), qualityPresentation(1),
    qualityMarvellous(2), qualityFastNormal(3), ;

    private int intValue;
    private static HashMap<Integer, Quality> mappings;
    /**
     * Built lazily because enum constants are constructed before the class's other static fields
     * are initialised, so a field initialiser would run too late.
     */
    private static HashMap<Integer, Quality> getMappings()
    {
        if (mappings == null)
        {
            synchronized (Quality.class)
            {
                if (mappings == null)
                {
                    mappings = new HashMap<Integer, Quality>();
                }
            }
        }
        return mappings;
    }

    private Quality(int value)
    {
        intValue = value;
        getMappings().put(value, this);
    }

    public int getValue()
    {
        return intValue;
    }

    /**
     * Returns null for any value outside -3..3.
     */
    public static Quality forValue(int value)
    {
        return getMappings().get(value);
    }
}

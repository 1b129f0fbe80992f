package com.hp.apdk;

/**
 * A pipeline stage that splits a row into planes. The raster sender asks it which plane starts
 * and which ends a row.
 */
public abstract class Halftoner {
    public abstract int FirstPlane();

    public abstract int LastPlane();
}

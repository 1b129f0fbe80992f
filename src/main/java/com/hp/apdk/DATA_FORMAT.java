/*
 * Raster data layouts; RASTER_LINE, a row at a time, is its one value.
 */
package com.hp.apdk;

public enum DATA_FORMAT {
    RASTER_LINE
}

/*
 * Status codes returned by each encoder step; NO_ERROR lets the next step run.
 */
package com.hp.apdk;

public enum DRIVER_ERROR {
    NO_ERROR,
    WARN_MODE_MISMATCH,
    UNSUPPORTED_PEN,
    SYSTEM_ERROR,
    JOB_CANCELED
}

/*
 * Halftoning choices for PipeConfigTable.eHT, with FED as the one value.
 */
package com.hp.apdk;

public enum HALFTONING_ALGORITHM {
    FED
}

/*
 * A single-value enumeration of colour modes, holding only COLOR.
 */
package com.hp.apdk;

public enum COLORMODE {
    COLOR
}

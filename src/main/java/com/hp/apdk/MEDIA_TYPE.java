/*
 * Media type enumeration whose one value, MEDIA_PLAIN, names plain media.
 */
package com.hp.apdk;

public enum MEDIA_TYPE {
    MEDIA_PLAIN
}

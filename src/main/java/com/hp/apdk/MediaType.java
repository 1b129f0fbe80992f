/*
 * A second media enumeration, whose one value mediaPlain names plain media.
 */
package com.hp.apdk;

public enum MediaType {
    mediaPlain
}

/*
 * An enumeration with no constants, so its only possible value is null.
 */
package com.hp.apdk;

public enum PRINTER_HINT {
}

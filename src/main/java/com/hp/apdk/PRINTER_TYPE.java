/*
 * Printer type enumeration whose one constant is UNSUPPORTED.
 */
package com.hp.apdk;

public enum PRINTER_TYPE {
    UNSUPPORTED
}

/*
 * Printer states handed to SystemServices.DisplayPrinterStatus: printing, or printing cancelled.
 */
package com.hp.apdk;

public enum DISPLAY_STATUS {
    DISPLAY_PRINTING,
    DISPLAY_PRINTING_CANCELED
}

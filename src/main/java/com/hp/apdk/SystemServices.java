package com.hp.apdk;

/**
 * The device side of the encoder: where the bytes go and how long to wait for the device.
 */
public interface SystemServices {
    /** Writes len bytes of buf from off and returns how many were taken. */
    int ToDevice(byte[] buf, int off, int len);

    void DisplayPrinterStatus(DISPLAY_STATUS status);

    DRIVER_ERROR BusyWait(int msec);
}

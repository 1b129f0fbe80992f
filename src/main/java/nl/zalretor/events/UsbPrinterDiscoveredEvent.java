/*
 * Immutable online/offline flag. Its constructor logs the new state as soon as it is built.
 */
package nl.zalretor.events;

import nl.zalretor.log.Logger;

/**
 * Reports that the USB printer has gone online/offline.
 */
public final class UsbPrinterDiscoveredEvent
{
    private final boolean isOnline;

    public final boolean isOnline()
    {
        return this.isOnline;
    }

    public UsbPrinterDiscoveredEvent(boolean online)
    {
        this.isOnline = online;
        // Logging happens at construction, so each instance logs one info line tagged "Event".
        Logger.i("Event", "UsbPrinterDiscoveredEvent(%s)", online ? "online" : "offline");
    }
}

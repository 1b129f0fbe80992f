package nl.zalretor.events;

import kotlin.Metadata;

import nl.zalretor.log.Logger;

/**
 * Reports that the USB printer has gone online/offline.
 */
@Metadata(mv = {1, 1, 16}, d1 = {"\u0000\u0012\n\u0002\u0018\u0002\n\u0002\u0010\u0000\n\u0000\n\u0002\u0010\u000b\n\u0002\b\u0004\u0018\u00002\u00020\u0001B\r\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\u0002\u0010\u0004R\u0011\u0010\u0005\u001a\u00020\u0003\u00a2\u0006\b\n\u0000\u001a\u0004\b\u0005\u0010\u0006\u00a8\u0006\u0007"}, d2 = {"Lnl/zalretor/events/UsbPrinterDiscoveredEvent;", "", "online", "", "(Z)V", "isOnline", "()Z", "printgaroo_activatorRelease"})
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
        Logger.i("Event", "UsbPrinterDiscoveredEvent(%s)", online ? "online" : "offline");
    }
}

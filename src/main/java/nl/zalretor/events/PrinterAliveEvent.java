/*
 * Final marker class with no state, so it cannot be subclassed.
 */
package nl.zalretor.events;

public final class PrinterAliveEvent
{
    public PrinterAliveEvent()
    {
    }

}

/*
 * Marker type holding no data; its constructor does nothing.
 */
package nl.zalretor.events;

public class PrintStartedEvent
{

    public PrintStartedEvent()
    {
    }

}

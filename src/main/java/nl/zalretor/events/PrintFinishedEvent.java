/*
 * Marker type with no fields; instances differ only by identity.
 */
package nl.zalretor.events;

public class PrintFinishedEvent
{

    public PrintFinishedEvent()
    {
    }

}

/*
 * Empty marker type: an instance carries no data beyond its class.
 */
package nl.zalretor.events;

public class ActivatedEvent
{
}

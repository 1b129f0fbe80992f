/*
 * Empty marker type with no fields; only its class carries meaning.
 */
package nl.zalretor.events;

public class CanonPrinterDiscoveredEvent {
}

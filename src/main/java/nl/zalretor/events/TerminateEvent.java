/*
 * Empty marker type with no fields or methods.
 */
package nl.zalretor.events;

public class TerminateEvent {
}

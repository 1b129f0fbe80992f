/*
 * Marker type with an empty constructor and no fields.
 */
package nl.zalretor.events;

public class RequestPasswordEvent {
    public RequestPasswordEvent() {
    }
}

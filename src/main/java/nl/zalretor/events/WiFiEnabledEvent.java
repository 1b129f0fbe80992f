/*
 * Marker type with no data and an empty constructor.
 */
package nl.zalretor.events;

public class WiFiEnabledEvent {

    public WiFiEnabledEvent() {
    }

}

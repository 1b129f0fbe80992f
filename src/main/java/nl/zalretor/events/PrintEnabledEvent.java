/*
 * Marker type with only an empty constructor and no state.
 */
package nl.zalretor.events;

public class PrintEnabledEvent {

    public PrintEnabledEvent() {
    }

}

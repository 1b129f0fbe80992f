/*
 * Immutable holder of one PrinterMachine.State value, passed in at construction and returned as
 * is.
 */
package nl.zalretor.events;

import nl.zalretor.statemachine.PrinterMachine;

public class StateChangedEvent
{
    private final PrinterMachine.State state;

    public StateChangedEvent(PrinterMachine.State state)
    {
        this.state = state;
    }

    public PrinterMachine.State getState()
    {
        return state;
    }
}

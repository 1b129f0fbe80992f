/*
 * An empty marker interface that bounds the state types the actions convert.
 */
package nl.zalretor.statemachine.base;

public interface BaseState {
}

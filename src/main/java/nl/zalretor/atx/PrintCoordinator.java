/*
 * Declares an empty final class with no fields or methods.
 */
package nl.zalretor.atx;

public final class PrintCoordinator {
}

/*
 * Declares the public HpPrinter class, which has no fields or methods.
 */
package nl.zalretor.printer;

public class HpPrinter {
}

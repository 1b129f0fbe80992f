/*
 * Declares an empty final class with no fields or methods.
 */
package jp.co.fenrovex.android.print.ij.sdk;

public final class UnusedStub {
}

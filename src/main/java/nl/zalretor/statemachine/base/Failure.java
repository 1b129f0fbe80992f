/*
 * The base for failure reasons carried by Error actions. Its no-argument constructor is private,
 * so subclasses must use the marker constructor, as UnexpectedException does. That subclass wraps
 * a non-null Throwable and prints as the Throwable's own toString.
 */
package nl.zalretor.statemachine.base;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class Failure {

    private Failure() {
        super();
    }

    public Failure(DefaultConstructorMarker marker) {
        this();
    }

    public static final class UnexpectedException extends Failure {
        private final Throwable cause;

        public final Throwable getCause() {
            return cause;
        }

        @Override
        public String toString() {
            return cause.toString();
        }

        public UnexpectedException(Throwable cause) {
            super(null);
            Intrinsics.checkParameterIsNotNull(cause, "cause");
            this.cause = cause;
        }
    }
}

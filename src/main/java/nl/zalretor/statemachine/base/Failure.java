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

    public static final class UnexpectedException extends nl.zalretor.statemachine.base.Failure {
        private final java.lang.Throwable cause;

        public final java.lang.Throwable getCause() {
            return cause;
        }

        @java.lang.Override()
        public java.lang.String toString() {
            return cause.toString();
        }

        public UnexpectedException(Throwable cause) {
            super(null);
            Intrinsics.checkParameterIsNotNull(cause, "cause");
            this.cause = cause;
        }
    }
}

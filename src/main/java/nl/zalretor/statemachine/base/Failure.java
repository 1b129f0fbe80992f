package nl.zalretor.statemachine.base;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

@kotlin.Metadata(mv = {1, 1, 16}, d1 = {"\0\u0012\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\b6\u0018\u00002\u00020\u0001:\u0001\u0003B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002\u0082\u0001\u0001\u0004\u00a8\u0006\u0005"},
        d2 = {"Lnl/zalretor/statemachine/base/Failure;",
                "",
                "()V",
                "UnexpectedException",
                "Lnl/zalretor/statemachine/base/Failure$UnexpectedException;",
                "printgaroo_activatorRelease"})
public abstract class Failure {

    private Failure() {
        super();
    }

    public Failure(DefaultConstructorMarker marker) {
        this();
    }

    @kotlin.Metadata(mv = {1, 1, 16}, d1 = {"\0\u0018\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u0003\n\u0002\b\u0004\n\u0002\u0010\u000e\n\0\u0018\u00002\u00020\u0001B\r\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\u0002\u0010\u0004J\b\u0010\u0007\u001a\u00020\bH\u0016R\u0011\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\b\n\0\u001a\u0004\b\u0005\u0010\u0006\u00a8\u0006\t"}, d2 = {"Lnl/zalretor/statemachine/base/Failure$UnexpectedException;",
            "Lnl/zalretor/statemachine/base/Failure;",
            "cause",
            "",
            "(Ljava/lang/Throwable;)V",
            "getCause",
            "()Ljava/lang/Throwable;",
            "toString",
            "",
            "printgaroo_activatorRelease"})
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

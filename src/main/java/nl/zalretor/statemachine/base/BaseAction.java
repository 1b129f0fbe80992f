package nl.zalretor.statemachine.base;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

@kotlin.Metadata(mv = {1, 1, 16}, d1 = {"\0\f\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0003\bf\u0018\u00002\u00020\u0001:\u0002\u0002\u0003\u00a8\u0006\u0004"},
        d2 = {"Lnl/zalretor/statemachine/base/BaseAction;",
                "",
                "ChangeState",
                "Error",
                "printgaroo_activatorRelease"})
public interface BaseAction {
    @kotlin.Metadata(mv = {1, 1, 16}, d1 = {"\0\u001e\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0006\u0018\0*\b\b\0\u0010\u0001*\u00020\u00022\u00020\u0003B#\u0012\u0006\u0010\u0004\u001a\u00020\u0005\u0012\u0014\b\u0002\u0010\u0006\u001a\u000e\u0012\u0004\u0012\u00028\0\u0012\u0004\u0012\u00028\u00000\u0007\u00a2\u0006\u0002\u0010\bR\u001d\u0010\u0006\u001a\u000e\u0012\u0004\u0012\u00028\0\u0012\u0004\u0012\u00028\u00000\u0007\u00a2\u0006\b\n\0\u001a\u0004\b\t\u0010\nR\u0011\u0010\u0004\u001a\u00020\u0005\u00a2\u0006\b\n\0\u001a\u0004\b\u000b\u0010\f\u00a8\u0006\r"}, d2 = {"Lnl/zalretor/statemachine/base/BaseAction$Error;",
            "TState",
            "Lnl/zalretor/statemachine/base/BaseState;",
            "Lnl/zalretor/statemachine/base/BaseAction;",
            "failure",
            "Lnl/zalretor/statemachine/base/Failure;",
            "converter",
            "Lkotlin/Function1;",
            "(Lnl/zalretor/statemachine/base/Failure;Lkotlin/jvm/functions/Function1;)V",
            "getConverter",
            "()Lkotlin/jvm/functions/Function1;",
            "getFailure",
            "()Lnl/zalretor/statemachine/base/Failure;",
            "printgaroo_activatorRelease"})
    public static final class Error<TState extends nl.zalretor.statemachine.base.BaseState> implements nl.zalretor.statemachine.base.BaseAction {
        private final kotlin.jvm.functions.Function1<TState, TState> converter;
        private final nl.zalretor.statemachine.base.Failure failure;

        public final kotlin.jvm.functions.Function1<TState, TState> getConverter() {
            return converter;
        }

        public final nl.zalretor.statemachine.base.Failure getFailure() {
            return failure;
        }

        @SuppressWarnings("unchecked")
        public Error(Failure failure, kotlin.jvm.functions.Function1<? super TState, ? extends TState> converter) {
            super();
            Intrinsics.checkParameterIsNotNull(failure, "failure");
            Intrinsics.checkParameterIsNotNull(converter, "converter");
            this.failure = failure;
            this.converter = (Function1<TState, TState>) (Function1) converter;
        }

        // Default-argument constructor: bit 2 of the mask selects the identity converter
        @SuppressWarnings("unchecked")
        public Error(Failure failure, Function1 converter, int mask, DefaultConstructorMarker marker) {
            this(failure, (mask & 2) != 0 ? (Function1) ErrorIdentity.INSTANCE : converter);
        }
    }

    @kotlin.Metadata(mv = {1, 1, 16}, d1 = {"\0\u0018\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0004\u0018\0*\b\b\0\u0010\u0001*\u00020\u00022\u00020\u0003B\u001b\u0012\u0014\b\u0002\u0010\u0004\u001a\u000e\u0012\u0004\u0012\u00028\0\u0012\u0004\u0012\u00028\u00000\u0005\u00a2\u0006\u0002\u0010\u0006R\u001d\u0010\u0004\u001a\u000e\u0012\u0004\u0012\u00028\0\u0012\u0004\u0012\u00028\u00000\u0005\u00a2\u0006\b\n\0\u001a\u0004\b\u0007\u0010\b\u00a8\u0006\t"}, d2 = {"Lnl/zalretor/statemachine/base/BaseAction$ChangeState;",
            "TState",
            "Lnl/zalretor/statemachine/base/BaseState;",
            "Lnl/zalretor/statemachine/base/BaseAction;",
            "converter",
            "Lkotlin/Function1;",
            "(Lkotlin/jvm/functions/Function1;)V",
            "getConverter",
            "()Lkotlin/jvm/functions/Function1;",
            "printgaroo_activatorRelease"})
    public static final class ChangeState<TState extends nl.zalretor.statemachine.base.BaseState> implements nl.zalretor.statemachine.base.BaseAction {
        private final kotlin.jvm.functions.Function1<TState, TState> converter;

        public final kotlin.jvm.functions.Function1<TState, TState> getConverter() {
            return converter;
        }

        @SuppressWarnings("unchecked")
        public ChangeState(kotlin.jvm.functions.Function1<? super TState, ? extends TState> converter) {
            super();
            Intrinsics.checkParameterIsNotNull(converter, "converter");
            this.converter = (Function1<TState, TState>) (Function1) converter;
        }

        // Default-argument constructor: bit 1 of the mask selects the identity converter
        @SuppressWarnings("unchecked")
        public ChangeState(Function1 converter, int mask, DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? (Function1) ChangeStateIdentity.INSTANCE : converter);
        }

        public ChangeState() {
            this(null, 1, null);
        }
    }
}

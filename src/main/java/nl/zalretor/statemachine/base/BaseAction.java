/*
 * Defines the actions a state machine can receive. ChangeState carries a function from the current
 * state to the next one, and Error carries a Failure together with such a function. Both store the
 * converter narrowed to TState-to-TState. Each also has a mask-taking constructor that substitutes
 * an identity function when its bit is set, so an action built without a converter leaves the
 * state unchanged. Both throw when the failure or the converter is null.
 */
package nl.zalretor.statemachine.base;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public interface BaseAction {
    public static final class Error<TState extends BaseState> implements BaseAction {
        private final Function1<TState, TState> converter;
        private final Failure failure;

        public final Function1<TState, TState> getConverter() {
            return converter;
        }

        public final Failure getFailure() {
            return failure;
        }

        @SuppressWarnings("unchecked")
        public Error(Failure failure, Function1<? super TState, ? extends TState> converter) {
            super();
            Intrinsics.checkParameterIsNotNull(failure, "failure");
            Intrinsics.checkParameterIsNotNull(converter, "converter");
            this.failure = failure;
            // The double cast through the raw Function1 drops the ? super and ? extends bounds;
            // generics are erased, so no runtime check happens.
            this.converter = (Function1<TState, TState>) (Function1) converter;
        }

        // Default-argument constructor: bit 2 of the mask selects the identity converter
        @SuppressWarnings("unchecked")
        public Error(Failure failure, Function1 converter, int mask, DefaultConstructorMarker marker) {
            // With mask 2 the identity is used even if converter is null; with mask 0 the given
            // converter is used and must not be null.
            this(failure, (mask & 2) != 0 ? (Function1) ErrorIdentity.INSTANCE : converter);
        }
    }

    public static final class ChangeState<TState extends BaseState> implements BaseAction {
        private final Function1<TState, TState> converter;

        public final Function1<TState, TState> getConverter() {
            return converter;
        }

        @SuppressWarnings("unchecked")
        public ChangeState(Function1<? super TState, ? extends TState> converter) {
            super();
            Intrinsics.checkParameterIsNotNull(converter, "converter");
            // Same narrowing cast as in Error; it is not checked at run time.
            this.converter = (Function1<TState, TState>) (Function1) converter;
        }

        // Default-argument constructor: bit 1 of the mask selects the identity converter
        @SuppressWarnings("unchecked")
        public ChangeState(Function1 converter, int mask, DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? (Function1) ChangeStateIdentity.INSTANCE : converter);
        }

        public ChangeState() {
            // Mask 1 selects the identity function, so the null converter is never used.
            this(null, 1, null);
        }
    }
}

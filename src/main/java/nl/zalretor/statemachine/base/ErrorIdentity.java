package nl.zalretor.statemachine.base;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ErrorIdentity extends Lambda<nl.zalretor.statemachine.base.BaseState> implements Function1<nl.zalretor.statemachine.base.BaseState, nl.zalretor.statemachine.base.BaseState> {
    public static final nl.zalretor.statemachine.base.ErrorIdentity INSTANCE = new ErrorIdentity();

    @Override
    public final nl.zalretor.statemachine.base.BaseState invoke(nl.zalretor.statemachine.base.BaseState it) {
        Intrinsics.checkParameterIsNotNull(it, "it");
        return it;
    }

    ErrorIdentity() {
        super(1);
    }
}

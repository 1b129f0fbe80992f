package nl.zalretor.statemachine.base;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ChangeStateIdentity extends Lambda<nl.zalretor.statemachine.base.BaseState> implements Function1<nl.zalretor.statemachine.base.BaseState, nl.zalretor.statemachine.base.BaseState> {
    public static final nl.zalretor.statemachine.base.ChangeStateIdentity INSTANCE = new ChangeStateIdentity();

    @Override
    public final nl.zalretor.statemachine.base.BaseState invoke(nl.zalretor.statemachine.base.BaseState it) {
        Intrinsics.checkParameterIsNotNull(it, "it");
        return it;
    }

    ChangeStateIdentity() {
        super(1);
    }
}

package nl.zalretor.statemachine.base;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

@kotlin.Metadata(mv = {1, 1, 16}, d1 = {"\0\f\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0003\u0010\0\u001a\u0002H\u0001\"\b\b\0\u0010\u0001*\u00020\u00022\u0006\u0010\u0003\u001a\u0002H\u0001H\n\u00a2\u0006\u0004\b\u0004\u0010\u0005"},
        d2 = {"<anonymous>",
                "TState",
                "Lnl/zalretor/statemachine/base/BaseState;",
                "it",
                "invoke",
                "(Lnl/zalretor/statemachine/base/BaseState;)Lnl/zalretor/statemachine/base/BaseState;"})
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

/*
 * A singleton function that returns its argument unchanged. ChangeState uses it when no converter
 * is supplied. A null argument throws instead of being passed through.
 */
package nl.zalretor.statemachine.base;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ChangeStateIdentity extends Lambda<BaseState> implements Function1<BaseState, BaseState> {
    public static final ChangeStateIdentity INSTANCE = new ChangeStateIdentity();

    @Override
    public final BaseState invoke(BaseState it) {
        Intrinsics.checkParameterIsNotNull(it, "it");
        return it;
    }

    ChangeStateIdentity() {
        super(1);
    }
}

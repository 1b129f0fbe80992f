/*
 * The same identity function as ChangeStateIdentity, kept as a separate singleton for Error's
 * default converter. A null state throws rather than being returned.
 */
package nl.zalretor.statemachine.base;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ErrorIdentity extends Lambda<BaseState> implements Function1<BaseState, BaseState> {
    public static final ErrorIdentity INSTANCE = new ErrorIdentity();

    @Override
    public final BaseState invoke(BaseState it) {
        Intrinsics.checkParameterIsNotNull(it, "it");
        return it;
    }

    ErrorIdentity() {
        super(1);
    }
}

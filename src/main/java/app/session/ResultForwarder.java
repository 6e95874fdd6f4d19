/*
 * Turns a task success into a session result: every type code, whether 0, 1 or another, hands the
 * same EmptyState.instance to the callback and returns Unit.
 */
package app.session;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResultForwarder implements Function1 {
    public final int type;
    public final Function1 callback;
    public ResultForwarder(int type, Function1 callback) {
        this.type = type;
        this.callback = callback;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.type;
        // The input must be null, since only null can be cast to Void; its value is never used.
        Void result = (Void) obj;
        Function1 callback = this.callback;
        switch (i) {
            case 0:
                EmptyState activeDeviceState = EmptyState.instance;
                callback.invoke(activeDeviceState);
                return Unit.INSTANCE;
            case 1:
                EmptyState registeredState = EmptyState.instance;
                callback.invoke(registeredState);
                return Unit.INSTANCE;
            default:
                EmptyState activeState = EmptyState.instance;
                callback.invoke(activeState);
                return Unit.INSTANCE;
        }
    }
}

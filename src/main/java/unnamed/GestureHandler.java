/*
 * Starts pointer gesture detection in the given scope and picks the gesture lambda by mode: 0
 * builds GestureLambda(5), any other mode GestureLambda(13). Each call builds a fresh lambda that
 * carries the current target state, so target must be set before the handler runs. When detect
 * reports suspension, that marker is passed up to the coroutine machinery; otherwise the caller
 * gets the unit value.
 */
package unnamed;

import androidx.compose.ui.input.pointer.PointerInputEventHandler;

import java.lang.invoke.VarHandle;

public final class GestureHandler implements PointerInputEventHandler {
    public final int mode;
    public BooleanState target;

    public GestureHandler(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke(PointerScope scope, SuspendContinuation continuation) {
        int mode = this.mode;
        Object unit = UnitValue.INSTANCE;
        switch (mode) {
            case 0: {
                GestureLambda holder = new GestureLambda(5);
                holder.state = this.target;
                // Publishes the state write before the lambda is handed to detect.
                VarHandle.storeStoreFence();
                Object r = PointerGestures.detect(scope, holder, continuation);
                return (r == CoroutineState.COROUTINE_SUSPENDED) ? r : unit;
            }
            default: {
                GestureLambda holder = new GestureLambda(13);
                holder.state = this.target;
                VarHandle.storeStoreFence();
                Object r = PointerGestures.detect(scope, holder, continuation);
                return (r == CoroutineState.COROUTINE_SUSPENDED) ? r : unit;
            }
        }
    }
}

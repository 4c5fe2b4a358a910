/*
 * Keeps a back-invoked callback registered with the dispatcher only while the base callback is
 * enabled. The constructor builds one adapter that points back at this object, and every register
 * and unregister call reuses it. The registered flag turns repeated enable or disable
 * notifications into no-ops.
 */
package unnamed;

import android.window.OnBackInvokedDispatcher;

import java.lang.invoke.VarHandle;

public final class BackCallbackRegistration extends BackCallbackBase {
    public final OnBackInvokedDispatcher dispatcher;
    public final int priority;
    public final BackCallbackAdapter callback;
    /**
     * True between a successful register call and the matching unregister call; only
     * onEnabledChanged changes it.
     */
    public boolean registered;

    public BackCallbackRegistration(OnBackInvokedDispatcher dispatcher, int priority) {
        this.dispatcher = dispatcher;
        this.priority = priority;
        BackCallbackAdapter holder = new BackCallbackAdapter();
        holder.owner = this;
        // Makes the write of owner visible before the adapter is published through the final
        // field.
        VarHandle.storeStoreFence();
        this.callback = holder;
    }

    @Override
    public final void onEnabledChanged(boolean enabled) {
        BackCallbackAdapter cb = this.callback;
        OnBackInvokedDispatcher dispatcher = this.dispatcher;

        if (enabled && !this.registered) {
            dispatcher.registerOnBackInvokedCallback(this.priority, cb);
            this.registered = true;
            return;
        }
        if (!enabled && this.registered) {
            dispatcher.unregisterOnBackInvokedCallback(cb);
            this.registered = false;
        }
    }
}

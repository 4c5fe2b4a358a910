/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): the activity's own lifecycle observers: label 0 cancels pending input when the activity stops, label 1 lets the created activity go and clears the view-model store's listeners when it is destroyed for good. */
package unnamed;

import android.view.View;

public final class ActivityObserver implements LifecycleTracker.Observer {
    public final int label;
    public ComponentActivityBase activity;

    public ActivityObserver(int label) {
        this.label = label;
    }

    @Override
    public void onStateChanged(Object owner, LifecycleState state) {
        if (label == 0 && state == LifecycleState.CREATED) {
            View decor = activity.getWindow() != null ? activity.getWindow().peekDecorView() : null;
            if (decor != null) decor.cancelPendingInputEvents();
        } else if (label == 1 && state == LifecycleState.DESTROYED) {
            activity.savedStateController.previousActivity = null;
            if (!activity.isChangingConfigurations()) activity.viewModelStore.listeners.clear();
        }
    }
}

/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): the activity base; it moves its lifecycle tracker as the activity's lifecycle moves, and hands the created activity to the waiting listeners. */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

public class ComponentActivityBase extends Activity {
    public LifecycleTracker lifecycleRegistry;
    public SavedStateController savedStateController;
    public ViewModelStoreHolder viewModelStore;
    public StateRegistryHolder stateController;
    public DelayedTask delayedTask;
    public LazyValue reportFullyDrawnTask;
    public ExtrasHolder stateRegistry;
    public CopyOnWriteArrayList configurationListeners;
    public CopyOnWriteArrayList newIntentListeners;
    public CopyOnWriteArrayList trimMemoryListeners;
    public CopyOnWriteArrayList contextListeners;
    public CopyOnWriteArrayList activityResultListeners;
    public CopyOnWriteArrayList pictureInPictureListeners;
    public CopyOnWriteArrayList multiWindowListeners;
    public LazyValue defaultViewModelProvider;
    public LazyValue viewModelLazy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        savedStateController.previousActivity = this;
        for (Object listener : savedStateController.listeners) {
            if (listener instanceof ActivityResultOwner) ((ActivityResultOwner) listener).attach(this);
        }
        super.onCreate(savedInstanceState);
        lifecycleRegistry.moveTo(LifecycleState.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.moveTo(LifecycleState.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.moveTo(LifecycleState.RESUMED);
    }

    @Override
    protected void onPause() {
        lifecycleRegistry.moveTo(LifecycleState.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleRegistry.moveTo(LifecycleState.CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.moveTo(LifecycleState.DESTROYED);
        super.onDestroy();
    }
}

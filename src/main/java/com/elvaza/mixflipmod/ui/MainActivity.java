/*
 * Builds the activity's lifecycle, saved-state, view-model and result-registry plumbing in the
 * constructor, then in onCreate shows a ComposableContent screen in a ComposeHostView. The
 * constructor creates each helper, links it back to this activity and stores it in a field. It
 * then registers observers on the LifecycleTracker and attaches the saved-state implementation
 * before registering the providers that depend on it. onCreate runs the ExtraPrefsUI hook, then
 * reuses a ComposeHostView already at the root of the content frame or creates one, marks the
 * decor view with this activity as its view-tree owners, and sets the view as content.
 */
package com.elvaza.mixflipmod.ui;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valvidex.flipextra.ExtraPrefsUI;
import com.elvaza.mixflipmod.R;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.ActivityObserver;
import unnamed.ActivityResultOwner;
import unnamed.ComponentActivityBase;
import unnamed.ComposableContent;
import unnamed.ComposeHostView;
import unnamed.ContentFactory;
import unnamed.ContentLambda;
import unnamed.DelayedTask;
import unnamed.ExtrasHolder;
import unnamed.LayoutDefaults;
import unnamed.LazyValue;
import unnamed.LifecycleState;
import unnamed.LifecycleTracker;
import unnamed.ObserverAdapter;
import unnamed.OwnerCallback;
import unnamed.Preconditions;
import unnamed.ReflectionHelper;
import unnamed.ResultRegistry;
import unnamed.SavedStateController;
import unnamed.SavedStateImpl;
import unnamed.SavedStateProviderHolder;
import unnamed.StateRegistryHolder;
import unnamed.SyncLock;
import unnamed.ViewModelStoreHolder;
import unnamed.ViewTreeLifecycle;
import unnamed.ViewTreeSavedState;
import unnamed.ViewTreeViewModel;

public final class MainActivity extends ComponentActivityBase {
    public static final int INIT_STATE = 0;

    public MainActivity() {
        LifecycleTracker tracker = new LifecycleTracker(this, true);
        lifecycleRegistry = tracker;
        SavedStateController controller = new SavedStateController();
        CopyOnWriteArraySet listeners = controller.listeners = new CopyOnWriteArraySet<>();
        // storeStoreFence keeps the field writes above from being reordered after the store that
        // publishes the object, so a thread that reads the published reference sees it fully set
        // up; the same pattern follows each helper below.
        VarHandle.storeStoreFence();
        savedStateController = controller;
        ViewModelStoreHolder storeHolder = new ViewModelStoreHolder(17, false);
        storeHolder.listeners = new CopyOnWriteArrayList<>();
        VarHandle.storeStoreFence();
        viewModelStore = storeHolder;
        OwnerCallback ownerCallback = new OwnerCallback(22);
        ownerCallback.owner = this;
        VarHandle.storeStoreFence();
        SavedStateImpl impl = new SavedStateImpl();
        impl.owner = this;
        impl.callback = ownerCallback;
        impl.lock = new SyncLock();
        impl.providers = new LinkedHashMap<>();
        impl.enabled = true;
        VarHandle.storeStoreFence();
        StateRegistryHolder controllerHolder = new StateRegistryHolder(19);
        controllerHolder.impl = impl;
        StateRegistryHolder registryHolder = new StateRegistryHolder(18);
        registryHolder.impl = impl;
        VarHandle.storeStoreFence();
        controllerHolder.registry = registryHolder;
        VarHandle.storeStoreFence();
        stateController = controllerHolder;
        DelayedTask task = new DelayedTask();
        task.activity = this;
        // The deadline is ten seconds of uptime after construction: if uptimeMillis() returns 5000
        // here, the deadline is 15000.
        task.deadline = SystemClock.uptimeMillis() + 10000L;
        VarHandle.storeStoreFence();
        delayedTask = task;
        ContentFactory drawnFactory = new ContentFactory(1);
        drawnFactory.activity = this;
        VarHandle.storeStoreFence();
        // Wrapped in LazyValue, so the factory runs only when the value is first requested.
        reportFullyDrawnTask = new LazyValue(drawnFactory);
        ExtrasHolder extras = new ExtrasHolder();
        extras.activity = this;
        extras.requestCodes = new LinkedHashMap<>();
        extras.keys = new LinkedHashMap<>();
        extras.callbacks = new LinkedHashMap<>();
        extras.launched = new ArrayList<>();
        extras.results = new LinkedHashMap<>();
        extras.pending = new LinkedHashMap<>();
        extras.state = new Bundle();
        VarHandle.storeStoreFence();
        this.stateRegistry = extras;
        // Copy-on-write lists let listeners be added or removed while another thread iterates
        // them, without a ConcurrentModificationException.
        configurationListeners = new CopyOnWriteArrayList<>();
        newIntentListeners = new CopyOnWriteArrayList<>();
        trimMemoryListeners = new CopyOnWriteArrayList<>();
        contextListeners = new CopyOnWriteArrayList<>();
        activityResultListeners = new CopyOnWriteArrayList<>();
        this.pictureInPictureListeners = new CopyOnWriteArrayList<>();
        multiWindowListeners = new CopyOnWriteArrayList<>();
        ContentFactory providerFactory = new ContentFactory(2);
        providerFactory.activity = this;
        VarHandle.storeStoreFence();
        defaultViewModelProvider = new LazyValue(providerFactory);

        // These three observers are added before impl.attach() and before any provider is
        // registered, so they are in place before the saved-state setup below runs.
        ActivityObserver firstObserver = new ActivityObserver(0);
        firstObserver.activity = this;
        VarHandle.storeStoreFence();
        tracker.addObserver(firstObserver);
        ActivityObserver secondObserver = new ActivityObserver(1);
        secondObserver.activity = this;
        VarHandle.storeStoreFence();
        tracker.addObserver(secondObserver);
        ObserverAdapter activityAdapter = new ObserverAdapter(1);
        activityAdapter.target = this;
        VarHandle.storeStoreFence();
        tracker.addObserver(activityAdapter);
        // Called after the three observers are registered and before registryHolder is queried and
        // written to.
        impl.attach();

        // Registration below is only allowed while the tracker is still INITIALIZED or CREATED;
        // any later state fails the requirement, and the constructor does not return.
        LifecycleState state = tracker.state;
        if (state != LifecycleState.INITIALIZED && state != LifecycleState.CREATED) {
            Preconditions.fail("Failed requirement.");
            throw null;
        }
        // Registers the SavedStateHandlesProvider only if nothing is under that key yet, so the
        // same key is never registered twice. Its factory is lazy, and an ObserverAdapter ties the
        // provider to the tracker.
        if (registryHolder.getProvider("androidx.lifecycle.internal.SavedStateHandlesProvider") == null) {
            SavedStateProviderHolder provider = new SavedStateProviderHolder();
            provider.registry = registryHolder;
            ContentFactory handleFactory = new ContentFactory(5);
            handleFactory.activity = this;
            VarHandle.storeStoreFence();
            provider.factory = new LazyValue(handleFactory);
            VarHandle.storeStoreFence();
            registryHolder.registerProvider("androidx.lifecycle.internal.SavedStateHandlesProvider", provider);
            ObserverAdapter adapter = new ObserverAdapter(3);
            adapter.target = provider;
            VarHandle.storeStoreFence();
            tracker.addObserver(adapter);
        }
        ResultRegistry resultRegistry = new ResultRegistry(0);
        resultRegistry.activity = this;
        VarHandle.storeStoreFence();
        // The result registry is registered unconditionally under its own key, next to the handles
        // provider.
        registryHolder.registerProvider("android:support:activity-result", resultRegistry);
        ActivityResultOwner resultOwner = new ActivityResultOwner();
        resultOwner.activity = this;
        VarHandle.storeStoreFence();
        // If the controller already refers to an activity, the result owner is attached to it
        // right away; in either case it joins the controller's listeners.
        ComponentActivityBase activity = controller.previousActivity;
        if (activity != null) {
            resultOwner.attach(activity);
        }
        listeners.add(resultOwner);
        ContentFactory viewModelFactory = new ContentFactory(4);
        viewModelFactory.activity = this;
        VarHandle.storeStoreFence();
        this.viewModelLazy = new LazyValue(viewModelFactory);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The ExtraPrefsUI hook runs before the base class's onCreate.
        ExtraPrefsUI.onMainActivityCreate(this);
        super.onCreate(savedInstanceState);
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS makes the window draw the backgrounds behind the
        // status and navigation bars itself.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        ContentLambda screen = new ContentLambda(13);
        screen.activity = this;
        VarHandle.storeStoreFence();
        ComposableContent content = new ComposableContent(337210542, true, screen);

        // Takes the first child of the android.R.id.content frame. getChildAt returns null if the
        // frame is empty, and that case falls through to the new-view branch.
        View rootView = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);

        // An existing ComposeHostView is reused by replacing its content, so repeated calls do not
        // stack a second host view.
        ComposeHostView composeView = rootView instanceof ComposeHostView ? (ComposeHostView) rootView : null;
        if (composeView != null) {
            composeView.setParentCompositionContext(null);
            composeView.setContent(content);
        } else {
            ComposeHostView newView = new ComposeHostView(this);
            // The new view gets a fresh mutable composition state holding null before its content
            // is set.
            newView.compositionState = ReflectionHelper.mutableStateOf(null);
            VarHandle.storeStoreFence();
            newView.setParentCompositionContext(null);
            newView.setContent(content);

            View decor = getWindow().getDecorView();
            // Each owner tag is set only if none is present, so owners installed earlier are kept;
            // all three tags are in place before setContentView attaches the new view.
            if (ViewTreeLifecycle.get(decor) == null) {
                decor.setTag(R.id.view_tree_lifecycle_owner, this);
            }
            if (ViewTreeViewModel.get(decor) == null) {
                decor.setTag(R.id.view_tree_view_model_store_owner, this);
            }
            if (ViewTreeSavedState.get(decor) == null) {
                decor.setTag(R.id.view_tree_saved_state_registry_owner, this);
            }
            setContentView(newView, LayoutDefaults.LAYOUT_PARAMS);
        }
    }
}

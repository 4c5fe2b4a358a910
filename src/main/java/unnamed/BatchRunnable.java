/*
 * Runs one batch job chosen by the action code fixed at construction. Code 0 posts a new action to
 * each host in the shared ViewHost pool. Code 1 calls apply on each controller in
 * StatusBarHooks.controllers with that controller's current state, then requests layout on the
 * tracked views that are still reachable. Code 2 and any other value clear both ProbeState values.
 */
package unnamed;

import android.view.View;

import java.lang.invoke.VarHandle;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public final class BatchRunnable implements Runnable {
   public final int action;

   public BatchRunnable(int action) {
      this.action = action;
   }

   @Override
   public final void run() {
      switch (this.action) {
         case 0:
            {
               // Posts a fresh action to every pooled host.
               ObjectPool pool = ViewHost.POOL;
               // Holding the pool's lock keeps items and size consistent with each other while the
               // loop reads them.
               synchronized (pool) {
                  Object[] items = pool.items;
                  int size = pool.size;
                  for (int i = 0; i < size; i++) {
                     ViewHost host = (ViewHost) items[i];
                     PostedAction postedAction = new PostedAction(2);
                     postedAction.target = host;
                     // The fence keeps the write of target from being reordered past post, so
                     // whichever thread runs the action sees the host it was built for.
                     VarHandle.storeStoreFence();
                     host.post(postedAction);
                  }
               }
               return;
            }
         case 1:
            {
               // Re-applies each controller's current state via reflection, then relayouts the tracked views.
               Set controllers = StatusBarHooks.controllers;
               // Calls go through reflection by name, so a controller lacking apply or
               // mCurrentState fails only at this point.
               for (Object controller : CollectionOps.toList((Iterable) controllers)) {
                  Object result;
                  try {
                     result = HookUtils.callMethod(controller, "apply", HookUtils.getFieldValue(controller, "mCurrentState"));
                  } catch (Throwable failure) {
                     result = HookUtils.failure(failure);
                  }
                  Throwable error = ResultUtils.exceptionOrNull(result);
                  if (error != null) {
                     HookUtils.logError("OuterStatusBar native refresh failed", error);
                  }
               }
               Collection references = StatusBarHooks.views.values();
               Iterable snapshot = CollectionOps.toList((Iterable) references);
               ArrayList views = new ArrayList<>();
               // References whose view has been garbage collected return null and are skipped;
               // live views are collected first and only then asked to relayout.
               for (WeakReference reference : (Iterable<WeakReference>) snapshot) {
                  View view = (View) reference.get();
                  if (view != null) {
                     views.add(view);
                  }
               }
               for (View view : (ArrayList<View>) views) {
                  view.requestLayout();
               }
               return;
            }
         case 2:
            ProbeState.first.setValue(null);
            ProbeState.second.setValue(null);
            return;
         default:
            ProbeState.first.setValue(null);
            ProbeState.second.setValue(null);
            return;
      }
   }
}

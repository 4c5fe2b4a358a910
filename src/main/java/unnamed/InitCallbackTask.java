package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the given init callbacks: with mode 1 each one is flagged and marked as loaded,
 * with any other mode its load state is reset.
 */
public final class InitCallbackTask implements Runnable {
   public final ArrayList callbacks;
   public final int mode;

   public InitCallbackTask(List initCallbacks, int mode, Throwable error) {
      Preconditions.requireNonNull(initCallbacks, "initCallbacks cannot be null");
      // The list is copied, so later changes to the caller's list do not change which callbacks
      // run.
      this.callbacks = new ArrayList<>(initCallbacks);
      this.mode = mode;
   }

   @Override
   public final void run() {
      ArrayList callbacks = this.callbacks;
      int size = callbacks.size();
      int start = 0;
      // Any mode other than 1 only resets the load state and never touches the flag.
      if (this.mode != 1) {
         for (int i = start; i < size; i++) {
            InitCallback callback = (InitCallback) callbacks.get(i);
            callback.holder.state = LoadStatus.NONE;
         }
      } else {
         for (int i = start; i < size; i++) {
            InitCallback callback = (InitCallback) callbacks.get(i);
            // The flag is set before the state is replaced.
            callback.flag.setValue(Boolean.TRUE);
            callback.holder.state = new LoadedState(true);
         }
      }
   }
}

package unnamed;

import java.util.ArrayList;

public final class ListenerRemover {
   public Object listener;

   /** Replaces the registered observers with a copy that lacks the first entry equal to the listener. */
   public void removeObserver() {
      FoldOperation listener = (FoldOperation) this.listener;
      // Reading and replacing the observers both happen under the snapshot lock, so concurrent
      // changes cannot interleave.
      synchronized (Snapshots.lock) {
         Iterable observers = Snapshots.observers;
         ArrayList remaining = new ArrayList<>();
         boolean removed = false;
         for (Object observer : observers) {
            boolean keep = true;
            if (!removed && EqualityUtil.equal(observer, listener)) {
               removed = true;
               keep = false;
            }
            if (keep) {
               remaining.add(observer);
            }
         }
         // A new list is assigned, so anyone holding the previous list does not see it change.
         Snapshots.observers = remaining;
      }
   }
}

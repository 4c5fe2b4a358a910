/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): holds an owner's lifecycle state and observers, and moves them together. */
package unnamed;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LifecycleTracker {
    /** Told each state the owner moves to. */
    public interface Observer {
        void onStateChanged(Object owner, LifecycleState state);
    }

    public LifecycleState state = LifecycleState.INITIALIZED;
    private final Object owner;
    private final boolean enforceMainThread;
    private final List<Observer> observers = new CopyOnWriteArrayList<>();

    public LifecycleTracker(Object owner, boolean enforceMainThread) {
        this.owner = owner;
        this.enforceMainThread = enforceMainThread;
    }

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public void moveTo(LifecycleState next) {
        if (enforceMainThread && Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Method moveTo must be called on the main thread");
        }
        state = next;
        for (Observer observer : observers) observer.onStateChanged(owner, next);
    }
}

/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): hands each lifecycle change on to its target when the target observes lifecycles. */
package unnamed;

public final class ObserverAdapter implements LifecycleTracker.Observer {
    public final int label;
    public Object target;

    public ObserverAdapter(int label) {
        this.label = label;
    }

    @Override
    public void onStateChanged(Object owner, LifecycleState state) {
        if (target instanceof LifecycleTracker.Observer) {
            ((LifecycleTracker.Observer) target).onStateChanged(owner, state);
        }
    }
}

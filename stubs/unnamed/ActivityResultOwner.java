/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): the listener that attaches the activity-result registry to the created activity. */
package unnamed;

public final class ActivityResultOwner {
    public ComponentActivityBase activity;
    public boolean attached;

    public void attach(ComponentActivityBase activity) {
        this.activity = activity;
        attached = true;
    }
}

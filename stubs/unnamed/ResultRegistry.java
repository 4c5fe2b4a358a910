/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): the activity-result registry's saved-state provider. */
package unnamed;

public final class ResultRegistry {
    public final int label;
    public ComponentActivityBase activity;

    public ResultRegistry(int label) {
        this.label = label;
    }
}

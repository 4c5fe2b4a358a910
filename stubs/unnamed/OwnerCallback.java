/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): the saved-state owner's callback. */
package unnamed;

public final class OwnerCallback {
    public final int label;
    public Object owner;

    public OwnerCallback(int label) {
        this.label = label;
    }
}

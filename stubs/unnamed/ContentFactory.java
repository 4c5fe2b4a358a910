/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): a lazily created value of the activity, told apart by its label. */
package unnamed;

public final class ContentFactory {
    public final int label;
    public ComponentActivityBase activity;

    public ContentFactory(int label) {
        this.label = label;
    }
}

/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): a value made by its factory when first needed. */
package unnamed;

public final class LazyValue {
    public final ContentFactory factory;

    public LazyValue(ContentFactory factory) {
        this.factory = factory;
    }
}

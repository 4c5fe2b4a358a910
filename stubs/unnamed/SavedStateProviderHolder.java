/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): the saved-state handles provider. */
package unnamed;

public final class SavedStateProviderHolder {
    public StateRegistryHolder registry;
    public LazyValue factory;
}

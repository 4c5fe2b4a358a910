/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): the saved-state registry (label 18) and its controller (label 19), over one SavedStateImpl. */
package unnamed;

public final class StateRegistryHolder {
    public final int label;
    public SavedStateImpl impl;
    public StateRegistryHolder registry;

    public StateRegistryHolder(int label) {
        this.label = label;
    }

    public Object getProvider(String key) {
        return impl.get(key);
    }

    public void registerProvider(String key, Object provider) {
        impl.put(key, provider);
    }
}

/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): the saved-state registry's store of providers by key. */
package unnamed;

import java.util.Map;

public final class SavedStateImpl {
    public Object owner;
    public OwnerCallback callback;
    public SyncLock lock;
    public Map<String, Object> providers;
    public boolean enabled;
    public boolean attached;

    public void attach() {
        if (attached) throw new IllegalStateException("SavedStateRegistry was already attached.");
        attached = true;
    }

    Object get(String key) {
        synchronized (lock) {
            return providers.get(key);
        }
    }

    void put(String key, Object provider) {
        synchronized (lock) {
            if (providers.containsKey(key)) {
                throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
            }
            providers.put(key, provider);
        }
    }
}

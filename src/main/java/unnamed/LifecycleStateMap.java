/*
 * Builds a table, at class load, from lifecycle event ordinals to small case numbers: 1 for start,
 * 2 for stop and 3 for destroy.
 */
package unnamed;

public abstract class LifecycleStateMap {
    // Maps lifecycle events to switch case indices.
    public static final int[] $SwitchMap$unnamed$LifecycleEvent;

    static {
        int[] indices = new int[LifecycleEvent.values().length];
        // Each entry is guarded on its own, so a constant missing from the enum at runtime only
        // leaves its slot at 0, and lookups for it land on a default branch.
        try {
            indices[LifecycleEvent.ON_START.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            indices[LifecycleEvent.ON_STOP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            indices[LifecycleEvent.ON_DESTROY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$unnamed$LifecycleEvent = indices;
    }
}

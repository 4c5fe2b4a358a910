/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): a lifecycle state. */
package unnamed;

public enum LifecycleState {
    DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED
}

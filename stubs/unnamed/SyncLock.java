/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): the lock the saved-state store synchronizes on. */
package unnamed;

public final class SyncLock {

}

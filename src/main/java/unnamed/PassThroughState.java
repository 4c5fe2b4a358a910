/*
 * State entry that is never empty, always sticky, and returns itself from self.
 */
package unnamed;

public final class PassThroughState extends LinkedNode implements StateEntry {
    @Override
    public final boolean isEmpty() { return false; }

    @Override
    public final boolean isSticky() { return true; }

    @Override
    public final PassThroughState self() { return this; }
}

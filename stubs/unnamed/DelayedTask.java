/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): the fully-drawn report's deadline. */
package unnamed;

public final class DelayedTask {
    public ComponentActivityBase activity;
    public long deadline;
}

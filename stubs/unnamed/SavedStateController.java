/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): the listeners waiting for the created activity, and that activity. */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

public final class SavedStateController {
    public CopyOnWriteArraySet listeners;
    public ComponentActivityBase previousActivity;
}

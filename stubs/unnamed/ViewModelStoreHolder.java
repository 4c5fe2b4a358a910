/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): the view-model store's listeners. */
package unnamed;

public final class ViewModelStoreHolder {
    public final int label;
    public java.util.concurrent.CopyOnWriteArrayList listeners;

    public ViewModelStoreHolder(int label, boolean cleared) {
        this.label = label;
    }
}

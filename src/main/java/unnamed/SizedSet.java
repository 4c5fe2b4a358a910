/*
 * Set base whose size() is fixed to call sizeImpl, which subclasses implement.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Set;

public abstract class SizedSet extends AbstractSet implements Set, MutableSetMarker {
    @Override
    public final int size() {
        return sizeImpl();
    }

    public abstract int sizeImpl();
}

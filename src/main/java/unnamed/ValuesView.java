/*
 * Exposes the values of a ValueMap as a collection view: size and membership are read straight
 * from the map, and iteration walks the map's trie from its root.
 */
package unnamed;

import java.util.Iterator;

public final class ValuesView extends AbstractValues {
    public ValueMap map;

    @Override
    public final int getSize() {
        ValueMap map = this.map;
        map.getClass();
        return map.size;
    }

    @Override
    public final boolean contains(Object obj) {
        return map.containsValue(obj);
    }

    @Override
    public final Iterator iterator() {
        TrieNode root = this.map.table;
        // All eight node iterators are created up front and handed to ValueIterator together with
        // the root.
        NodeIterator[] iterators = new NodeIterator[8];
        for (int i = 0; i < 8; i++) {
            iterators[i] = new NodeEntryIterator(2);
        }
        return new ValueIterator(root, iterators);
    }
}

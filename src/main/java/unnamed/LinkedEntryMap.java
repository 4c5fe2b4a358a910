/*
 * Holds linked entries from head to tail, an index by key and a weak registry of the iterators it
 * has handed out. equals, hashCode and toString each walk the entries in link order through a
 * fresh EntryIterator, so each of these calls also registers an iterator.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public final class LinkedEntryMap implements Iterable {
    public LinkedEntry head;
    public final HashMap indexByKey = new HashMap();
    /**
     * Weak keys let iterators that are no longer referenced drop out without being removed
     * explicitly.
     */
    public final WeakHashMap iterators = new WeakHashMap();
    public int size = 0;
    public LinkedEntry tail;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LinkedEntryMap)) {
            return false;
        }
        LinkedEntryMap other = (LinkedEntryMap) obj;
        // Different sizes are rejected before any walk; after that, entries are compared pairwise
        // in order.
        if (this.size != other.size) {
            return false;
        }
        Iterator thisIterator = iterator();
        Iterator otherIterator = other.iterator();
        while (true) {
            EntryIterator thisIter = (EntryIterator) thisIterator;
            if (!thisIter.hasNext()) {
                break;
            }
            EntryIterator otherIter = (EntryIterator) otherIterator;
            if (!otherIter.hasNext()) {
                break;
            }
            Map.Entry thisNext = (Map.Entry) thisIter.next();
            Object otherNext = otherIter.next();
            // A null entry on this side matches only a null on the other side.
            if ((thisNext == null && otherNext != null) || (thisNext != null && !thisNext.equals(otherNext))) {
                return false;
            }
        }
        // Equal only if both walks ran out together.
        if (!((EntryIterator) thisIterator).hasNext() && !((EntryIterator) otherIterator).hasNext()) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int h = 0;
        Iterator iterator = iterator();
        while (true) {
            EntryIterator thisIter = (EntryIterator) iterator;
            if (!thisIter.hasNext()) {
                return h;
            }
            // Sums the entry hashes, so maps that are equal (same entries, same order) always hash
            // the same; an empty map hashes to 0.
            h += ((Map.Entry) thisIter.next()).hashCode();
        }
    }

    @Override
    public final Iterator iterator() {
        EntryIterator thisIter = new EntryIterator(this.head, this.tail, 0);
        // Each new iterator is recorded with FALSE before it is returned.
        this.iterators.put(thisIter, Boolean.FALSE);
        return thisIter;
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder();
        result.append("[");
        Iterator iterator = iterator();
        while (true) {
            EntryIterator thisIter = (EntryIterator) iterator;
            if (!thisIter.hasNext()) {
                break;
            }
            result.append(((Map.Entry) thisIter.next()).toString());
            // The separator is added only when another entry follows, so the output has no
            // trailing ", " and an empty map prints "[]".
            if (thisIter.hasNext()) {
                result.append(", ");
            }
        }
        result.append("]");
        return result.toString();
    }
}

/*
 * A List base in which every index-based mutator throws UnsupportedOperationException. equals,
 * hashCode, indexOf and lastIndexOf are all built on iterator and listIterator. Those return
 * ReadOnlyIterator and ReadOnlyListIterator over this list, so their behaviour depends on the
 * subclass. subList returns a ReadOnlySubList view with the given bounds.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class ReadOnlyList extends ReadOnlyCollection implements List {
    public ReadOnlyList() {
    }

    /**
     * The int argument is ignored.
     */
    public ReadOnlyList(int i) {
        this();
    }

    @Override // java.util.List
    public final void add(int index, Object obj) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override // java.util.List
    public final boolean addAll(int index, Collection elements) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override // java.util.Collection
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // Any List can be equal, whatever its class; for example, this list holding [1, 2] equals
        // an ArrayList holding [1, 2].
        if (!(other instanceof List)) {
            return false;
        }
        Collection c = (Collection) other;
        // Checking size first means the other iterator is not expected to run out during the
        // element-by-element walk.
        if (size() != c.size()) {
            return false;
        }
        Iterator otherIterator = c.iterator();
        Iterator thisIterator = iterator();
        while (thisIterator.hasNext()) {
            if (!EqualityUtil.areEqual(thisIterator.next(), otherIterator.next())) {
                return false;
            }
        }
        return true;
    }

    @Override // java.util.Collection
    public final int hashCode() {
        Iterator iterator = iterator();
        int hashCode = 1;
        while (iterator.hasNext()) {
            Object next = iterator.next();
            // Uses the java.util.List hash formula, so it stays consistent with equality against
            // other lists; for [1, 2] it gives 1*31+1 = 32, then 32*31+2 = 994, and an empty list
            // gives 1.
            hashCode = (hashCode * 31) + (next != null ? next.hashCode() : 0);
        }
        return hashCode;
    }

    @Override // java.util.List
    public int indexOf(Object element) {
        int index = 0;
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            if (EqualityUtil.areEqual(iterator.next(), element)) {
                // Returns the position of the first element equal to element, compared with
                // areEqual, which handles null; it returns -1 if there is none.
                return index;
            }
            index++;
        }
        return -1;
    }

    @Override // java.util.List
    public Iterator iterator() {
        return new ReadOnlyIterator(this);
    }

    @Override // java.util.List
    public int lastIndexOf(Object element) {
        // Walks backward from the end; after previous() returns a match, nextIndex() equals that
        // element's index. For example, searching [a, b, a] for a returns 2.
        ListIterator listIterator = listIterator(size());
        while (true) {
            if (!listIterator.hasPrevious()) {
                return -1;
            }
            if (EqualityUtil.areEqual(listIterator.previous(), element)) {
                return listIterator.nextIndex();
            }
        }
    }

    @Override // java.util.List
    public ListIterator listIterator() {
        return new ReadOnlyListIterator(this, 0);
    }

    @Override // java.util.List
    public final Object remove(int index) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override // java.util.List
    public final Object set(int index, Object obj) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override // java.util.List
    public List subList(int fromIndex, int toIndex) {
        return new ReadOnlySubList(this, fromIndex, toIndex);
    }

    @Override // java.util.List
    public ListIterator listIterator(int index) {
        return new ReadOnlyListIterator(this, index);
    }
}

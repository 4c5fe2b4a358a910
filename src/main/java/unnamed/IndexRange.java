/*
 * A read-only view of one group in a SlotTableData, made of the table, a start index and endIndex,
 * which iterator compares with the table's version. Iteration first checks that version, then
 * validates the read and walks the group's children.
 */
package unnamed;

import java.util.Iterator;

public final class IndexRange implements GroupSet, Iterable, ReadOnlyMarker {
    public final SlotTableData list;
    public final int startIndex;
    public final int endIndex;

    public IndexRange(SlotTableData list, int startIndex, int endIndex) {
        this.list = list;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof IndexRange) {
            IndexRange other = (IndexRange) object;
            if (other.startIndex == this.startIndex && other.endIndex == this.endIndex && other.list == this.list) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses list and startIndex only; objects that are equal share both, so their hashes agree.
        return this.list.hashCode() * 31 + this.startIndex;
    }

    @Override
    public final Iterator iterator() {
        SlotTableData list = this.list;
        // When the table's version no longer equals endIndex, iteration fails through
        // throwConcurrentModification rather than reading groups that may have shifted.
        if (list.version != this.endIndex) {
            SlotTableUtils.throwConcurrentModification();
        }
        int startIndex = this.startIndex;
        list.validateRead(startIndex);
        // Children lie after the group's own slot: with startIndex 5 and a group size of 4, the
        // iterator is given 6 and 9.
        return new GroupIterator(list, startIndex + 1, SlotTableUtils.groupSize(list.groups, startIndex) + startIndex);
    }
}

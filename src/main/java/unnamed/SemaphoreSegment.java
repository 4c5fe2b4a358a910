/*
 * One segment of SEGMENT_SIZE cells held in an AtomicReferenceArray, the same count
 * getNumberOfSlots reports. When a slot is cancelled, its cell is overwritten with the CANCELLED
 * marker before onSlotCleaned is reported to SegmentBase.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class SemaphoreSegment extends SegmentBase {
    public final AtomicReferenceArray cells = new AtomicReferenceArray(SemaphoreConstants.SEGMENT_SIZE);

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
    }

    @Override
    public final int getNumberOfSlots() {
        return SemaphoreConstants.SEGMENT_SIZE;
    }

    @Override
    public final void onCancellation(int index, ContextRef context) {
        MarkerSymbol cancelled = SemaphoreConstants.CANCELLED;
        this.cells.set(index, cancelled);
        onSlotCleaned();
    }

    @Override
    public final String toString() {
        return "SemaphoreSegment[id=" + this.id + ", hashCode=" + hashCode() + ']';
    }
}

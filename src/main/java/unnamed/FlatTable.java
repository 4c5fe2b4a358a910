/*
 * Reads fields from a flat binary table held in a ByteBuffer. Field slot 4 holds a vector of
 * 32-bit element offsets. getCount returns the vector's length, and three getters wrap element i
 * as a ListEntry, RecordEntry or NodeEntry over the same buffer. Field slot 8 holds a relative
 * offset, which readIndirect follows into a caller-supplied table. An absent field has offset 0,
 * which yields null or a count of 0.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class FlatTable extends TableBase {
    public final ListEntry getListEntry(int i) {
        ListEntry entry = new ListEntry();
        int off = getFieldOffset(4);
        if (off == 0) return null;
        int start = getVectorStart(off);
        // Elements are four bytes apart, so for start 100 and i 3 the offset is read at 112; i is
        // not checked against getCount().
        int elemOff = readInt((i * 4) + start);
        ByteBuffer buf = this.buffer;
        // getClass() throws a NullPointerException here if the buffer is null, before init uses
        // it.
        buf.getClass();
        entry.init(elemOff, buf);
        return entry;
    }

    public final RecordEntry getRecordEntry(int i) {
        RecordEntry entry = new RecordEntry();
        int off = getFieldOffset(4);
        if (off == 0) return null;
        int start = getVectorStart(off);
        int elemOff = readInt((i * 4) + start);
        ByteBuffer buf = this.buffer;
        buf.getClass();
        entry.init(elemOff, buf);
        return entry;
    }

    public final int getCount() {
        int off = getFieldOffset(4);
        if (off != 0) {
            return readIntField(off);
        }
        return 0;
    }

    public final NodeEntry getNodeEntry(int i) {
        NodeEntry entry = new NodeEntry();
        int off = getFieldOffset(4);
        if (off == 0) return null;
        int start = getVectorStart(off);
        int elemOff = readInt((i * 4) + start);
        ByteBuffer buf = this.buffer;
        buf.getClass();
        entry.init(elemOff, buf);
        return entry;
    }

    public final TableBase readIndirect(TableBase obj) {
        int off = getFieldOffset(8);
        if (off == 0) return null;
        int offset = off + this.position;
        ByteBuffer buf = this.buffer;
        // The int stored at the field is relative to its own position: if offset is 40 and the int
        // there is 12, obj is initialized at 52.
        obj.init(buf.getInt(offset) + offset, buf);
        return obj;
    }
}

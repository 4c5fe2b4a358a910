/*
 * Keeps a float as snapshot-aware state in a chain of FloatStateRecord entries. Reads return the
 * record that is visible to the current snapshot. Writes take the snapshot lock, obtain a writable
 * record, set the value, and then notify the snapshot of the write. A merge succeeds only when
 * both sides hold the same float. The value can also be read or written as a boxed Number and
 * written to a Parcel.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class MutableFloatState extends StateObjectBase implements Parcelable, FloatStateObject, BooleanState, BooleanStateHolder {
   public static final Parcelable.Creator<MutableFloatState> CREATOR = new ParcelCreator(4);
   public FloatStateRecord stateRecord;

   public MutableFloatState(float value) {
      Snapshot snapshot = Snapshots.currentSnapshot();
      // The first record is tagged with the creating snapshot's id. Outside the global snapshot, a
      // second record with id 1 and the same value is chained behind it.
      FloatStateRecord record = new FloatStateRecord(snapshot.getId(), value);
      if (!(snapshot instanceof GlobalSnapshot)) {
         record.next = new FloatStateRecord(1L, value);
      }

      this.stateRecord = record;
   }

   @Override
   public final StateRecord getFirstStateRecord() {
      return this.stateRecord;
   }

   @Override
   public final StateRecord mergeRecords(StateRecord previous, StateRecord current, StateRecord applied) {
      FloatStateRecord currentRecord = (FloatStateRecord) current;
      FloatStateRecord appliedRecord = (FloatStateRecord) applied;
      // Equal floats keep the current record. Otherwise null is returned and no merged record is
      // offered.
      if (currentRecord.value == appliedRecord.value) {
         return current;
      }
      return null;
   }

   @Override
   public final void prependStateRecord(StateRecord value) {
      this.stateRecord = (FloatStateRecord) value;
   }

   @Override
   public final SnapshotMutationPolicy getPolicy() {
      return ComposerKey.policy;
   }

   @Override
   public final int describeContents() {
      return 0;
   }

   public final float getFloatValue() {
      return ((FloatStateRecord) Snapshots.readable(this.stateRecord, this)).value;
   }

   @Override
   public Object getValue() {
      return getFloatValue();
   }

   public final void setFloatValue(float value) {
      FloatStateRecord current = (FloatStateRecord) Snapshots.firstReadable(this.stateRecord);
      // Writing a value equal to the current one returns here, so no writable record is requested
      // and no write notification is sent.
      if (current.value == value) {
         return;
      }
      FloatStateRecord record = this.stateRecord;
      Snapshot snapshot;
      synchronized (Snapshots.lock) {
         snapshot = Snapshots.currentSnapshot();
         ((FloatStateRecord) Snapshots.writable(record, this, snapshot, current)).value = value;
      }

      // The notification is sent after the lock is released, using the snapshot that was captured
      // inside it.
      Snapshots.notifyWrite(snapshot, this);
   }

   @Override
   public void setValue(Object value) {
      // Any Number is accepted, for example Integer 3 is stored as 3.0f. A non-Number value throws
      // ClassCastException.
      setFloatValue(((Number) value).floatValue());
   }

   @Override
   public final String toString() {
      return "MutableFloatState(value=" + ((FloatStateRecord) Snapshots.firstReadable(this.stateRecord)).value + ")@" + hashCode();
   }

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      // Only the float is written to the parcel.
      parcel.writeFloat(this.getFloatValue());
   }
}

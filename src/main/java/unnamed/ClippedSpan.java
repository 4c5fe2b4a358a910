package unnamed;

/**
 * Forwards ids, invalid sets, writes and apply to the parent, or to the global snapshot when the
 * parent is null. It contributes only its own merged read and write observers. Calls that would
 * change ids or pinning are unsupported.
 */
public final class ClippedSpan extends WritableSnapshot {
    public final long createdAt;
    public final WritableSnapshot parent;
    public ObserverFunction startBound;
    public ObserverFunction endBound;
    public final boolean startInclusive;
    public final boolean endInclusive;

    public ClippedSpan(WritableSnapshot parent, ObserverFunction initStart, ObserverFunction initEnd, boolean startInclusive, boolean endInclusive) {
        // The merged observers are built in static helpers because they must exist before the
        // super call. When the parent is null or has none, the global snapshot's observers are
        // merged in.
        super(0L, IdSet.EMPTY, startClip(parent, initStart, startInclusive), endClip(parent, initEnd));
        this.parent = parent;
        this.startInclusive = startInclusive;
        this.endInclusive = endInclusive;
        // Takes the merged observers that the super constructor stored, not the raw arguments.
        this.startBound = readObserver;
        this.endBound = writeObserver;
        // Records the creating thread's id.
        this.createdAt = ThreadUtils.currentThreadId();
    }

    private static ObserverFunction startClip(WritableSnapshot parent, ObserverFunction observer, boolean merge) {
        ObserverFunction inherited = parent != null ? parent.getNestedReadObserver() : null;
        if (inherited == null) {
            inherited = SnapshotSupport.globalSnapshot.readObserver;
        }
        return SnapshotSupport.mergeReadObservers(observer, inherited, merge);
    }

    private static ObserverFunction endClip(WritableSnapshot parent, ObserverFunction observer) {
        ObserverFunction inherited = parent != null ? parent.getWriteObserver() : null;
        if (inherited == null) {
            inherited = SnapshotSupport.globalSnapshot.writeObserver;
        }
        return SnapshotSupport.mergeWriteObservers(observer, inherited);
    }

    @Override
    public final void nestedActivated(SnapshotBase snapshot) {
        SnapshotErrors.unsupported();
        throw null;
    }

    @Override
    public final WritableSnapshot takeNestedMutableSnapshot(ObserverFunction readObserver, ObserverFunction writeObserver) {
        ObserverFunction mergedRead = SnapshotSupport.mergeReadObservers(readObserver, this.startBound, true);
        ObserverFunction mergedWrite = SnapshotSupport.mergeWriteObservers(writeObserver, this.endBound);
        // When startInclusive, the merged read observer goes straight to the parent. Otherwise the
        // nested snapshot is taken without one and wrapped in a new ClippedSpan with endInclusive
        // true, so disposing the wrapper also disposes the nested snapshot.
        if (this.startInclusive) {
            return currentSnapshot().takeNestedMutableSnapshot(mergedRead, mergedWrite);
        }
        WritableSnapshot nested = currentSnapshot().takeNestedMutableSnapshot(null, mergedWrite);
        return new ClippedSpan(nested, mergedRead, mergedWrite, false, true);
    }

    public final WritableSnapshot currentSnapshot() {
        WritableSnapshot snapshot = this.parent;
        return snapshot == null ? SnapshotSupport.globalSnapshot : snapshot;
    }

    @Override
    public final void dispose() {
        disposed = true;
        // Only an endInclusive span disposes its parent. Others just mark themselves disposed.
        if (this.endInclusive) {
            WritableSnapshot snapshot = this.parent;
            if (snapshot != null) {
                snapshot.dispose();
            }
        }
    }

    @Override
    public final IdSet getInvalid() {
        return currentSnapshot().getInvalid();
    }

    @Override
    public final ObserverFunction getReadObserver() {
        return this.startBound;
    }

    @Override
    public final boolean hasPendingChanges() {
        return currentSnapshot().hasPendingChanges();
    }

    @Override
    public final long getId() {
        return currentSnapshot().getId();
    }

    @Override
    public final int getWriteCount() {
        return currentSnapshot().getWriteCount();
    }

    @Override
    public final ObserverFunction getWriteObserver() {
        return this.endBound;
    }

    @Override
    public final void releasePinnedLocked() {
        SnapshotErrors.unsupported();
        throw null;
    }

    @Override
    public final void closeAndReleasePinning() {
        SnapshotErrors.unsupported();
        throw null;
    }

    @Override
    public final void notifyObjectsInitialized() {
        currentSnapshot().notifyObjectsInitialized();
    }

    @Override
    public final void recordModified(TrackedState state) {
        currentSnapshot().recordModified(state);
    }

    @Override
    public final void setInvalid(IdSet invalid) {
        SnapshotErrors.unsupported();
        throw null;
    }

    @Override
    public final void setId(long id) {
        SnapshotErrors.unsupported();
        throw null;
    }

    @Override
    public final void setWriteCount(int count) {
        currentSnapshot().setWriteCount(count);
    }

    @Override
    public final ReadonlySnapshot takeNestedSnapshot(ObserverFunction readObserver) {
        ObserverFunction mergedRead = SnapshotSupport.mergeReadObservers(readObserver, this.startBound, true);
        if (this.startInclusive) {
            return currentSnapshot().takeNestedSnapshot(mergedRead);
        }
        // Same split as the mutable case: the read observer is attached by wrapping rather than
        // passed to the parent.
        return SnapshotSupport.withReadObserver(currentSnapshot().takeNestedSnapshot(null), mergedRead, true);
    }

    @Override
    public final ApplyResult apply() {
        return currentSnapshot().apply();
    }

    @Override
    public final SnapshotBase getRoot() {
        return currentSnapshot().getRoot();
    }

    @Override
    public final ObserverFunction getNestedReadObserver() {
        return this.startBound;
    }
}

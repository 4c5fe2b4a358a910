/*
 * Base for nodes attached to a JobImpl that are told when the job completes. notifyCompletion
 * removes the node from the job in one of two ways. If the job's state is this very node, the
 * state is swapped to DebugUtils.EMPTY_ACTIVE by compare-and-set. If the state is a list, the node
 * unlinks itself lock-free by marking its next pointer as removed. job must be set before getJob,
 * notifyCompletion or toString is called.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class JobSupportNode extends LockFreeNode implements CompletionNode, IncompleteState {
    public JobImpl job;

    public JobParent getParent() {
        return getJob();
    }

    /**
     * Throws through Checks.throwUninitialized while job is unset.
     */
    public final JobImpl getJob() {
        JobImpl job = this.job;
        if (job == null) {
            Checks.throwUninitialized("job");
            throw null;
        }
        return job;
    }

    @Override
    public final boolean isDisposable() {
        return true;
    }

    @Override
    public final ParentHandle getParentHandle() {
        return null;
    }

    public abstract boolean isCancelling();

    public abstract void cancelInternal(Throwable cause);

    // Removes this node from the job state, or unlinks it from the job's node list
    @Override
    public final void notifyCompletion() {
        JobImpl job = getJob();
        AtomicReferenceFieldUpdater stateUpdater;
        Object state;
        do {
            stateUpdater = JobImpl.STATE;
            state = stateUpdater.get(job);
            // A state that is some other JobSupportNode leaves the loop through the while test
            // unchanged, because state == this is false.
            if (!(state instanceof JobSupportNode)) {
                // Only an incomplete state with a parent handle has a node list to unlink from;
                // any other state needs no work.
                if (state instanceof IncompleteState && ((IncompleteState) state).getParentHandle() != null) {
                    AtomicReferenceFieldUpdater nextUpdater;
                    Object next;
                    LockFreeNode nextNode;
                    RemovedMarker removed;
                    do {
                        nextUpdater = LockFreeNode.NEXT;
                        next = nextUpdater.get(this);
                        // A next that is already a RemovedMarker means this node was removed
                        // before.
                        if (next instanceof RemovedMarker) {
                            return;
                        }
                        // A node whose next points to itself is not linked into any list.
                        if (next == this) {
                            return;
                        }
                        nextNode = (LockFreeNode) next;
                        // The marker for a given next node is cached in REMOVED_REF, so retries
                        // reuse it rather than allocating one each time.
                        AtomicReferenceFieldUpdater removedRefUpdater = LockFreeNode.REMOVED_REF;
                        removed = (RemovedMarker) removedRefUpdater.get(nextNode);
                        if (removed == null) {
                            removed = new RemovedMarker();
                            removed.ref = nextNode;
                            removedRefUpdater.set(nextNode, removed);
                        }
                    } while (!nextUpdater.compareAndSet(this, next, removed));
                    // Once this node is marked, nextNode.helpRemove is called to complete the
                    // removal.
                    nextNode.helpRemove();
                }
                return;
            }
        } while (state == this && !stateUpdater.compareAndSet(job, state, DebugUtils.EMPTY_ACTIVE));
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + '@' + DebugUtils.hexAddress(this) + "[job@" + DebugUtils.hexAddress(getJob()) + ']';
    }
}

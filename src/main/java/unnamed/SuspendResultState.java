/*
 * Holds the resume state of one suspended call on owner. When resumed, it stores the result and
 * calls owner.execute again with itself as the continuation.
 */
package unnamed;

public final class SuspendResultState extends SuspendContinuation {
    public Object result;

    public int label;

    public final SuspendTask owner;

    public SuspendResultState(SuspendTask owner, SuspendContinuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Marks the state machine as resumed.
        this.label |= Integer.MIN_VALUE;
        // The null first argument and this continuation lead execute to resume from the stored
        // label and result, not to start fresh.
        return this.owner.execute(null, this);
    }
}

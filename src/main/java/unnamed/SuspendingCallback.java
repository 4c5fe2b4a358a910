/*
 * Resumes a suspended SuspendingSource.run call. invokeSuspend saves the result, sets the sign bit
 * of label and calls target.run again with this callback as the continuation.
 */
package unnamed;

public final class SuspendingCallback extends ContinuationBase {
    public SuspendingSource delegate;
    public Object savedResult;
    public final SuspendingSource target;
    public int label;
    public Object savedState;

    public SuspendingCallback(SuspendingSource source, ContinuationHandle completion) {
        super(completion);
        this.target = source;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.savedResult = result;
        // The OR sets only bit 31, leaving the lower bits of label as they were.
        this.label |= Integer.MIN_VALUE;
        return target.run(null, this);
    }
}

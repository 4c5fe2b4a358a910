package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class DispatchedContinuation extends DispatchableTask implements StackFrame, Resumable {
    public static final AtomicReferenceFieldUpdater reusableUpdater = AtomicReferenceFieldUpdater.newUpdater(DispatchedContinuation.class, Object.class, "_reusableCancellableContinuation$volatile");
    // Looked up by name through reusableUpdater.
    private volatile Object _reusableCancellableContinuation$volatile;
    public CoroutineDispatcherBase dispatcher;
    public ResumableFrame continuation;
    public Object result;
    public Object countOrElement;

    @Override
    public final Resumable getStackFrame() {
        return this;
    }

    @Override
    public final StackFrame getCallerFrame() {
        ResumableFrame frame = this.continuation;
        if (frame instanceof StackFrame) {
            return (StackFrame) frame;
        }
        return null;
    }

    @Override
    public final ExecutionContext getContext() {
        return this.continuation.getContext();
    }

    @Override
    public final void resumeWith(Object obj) {
        Throwable failure = ResultUtils.exceptionOrNull(obj);
        // A failed result is wrapped as CompletedWithError, so a dispatched run sees the failure
        // as state.
        Object state = failure == null ? obj : new CompletedWithError(failure, false);
        CoroutineDispatcherBase dispatcher = this.dispatcher;
        ResumableFrame frame = this.continuation;
        ExecutionContext ctx = frame.getContext();
        // Dispatch path: the state is stored for takeState and the task is handed to the
        // dispatcher instead of resuming inline.
        if (dispatcher.isDispatchNeeded(ctx)) {
            this.result = state;
            this.resumeMode = 0;
            dispatcher.dispatch(frame.getContext(), this);
            return;
        }
        EventLoopBase eventLoop = EventLoopHolder.current();
        // The threshold is 2^32 (4294967296). At or above it the task is queued on the event loop
        // rather than resumed in place, and the drain loop below runs it.
        if (eventLoop.useCount >= 4294967296L) {
            this.result = state;
            this.resumeMode = 0;
            eventLoop.enqueueUnconfined(this);
            return;
        }
        eventLoop.incrementUseCount(true);
        try {
            ExecutionContext context = frame.getContext();
            // The thread context is changed only for the resume and is restored in finally, even
            // if the resume throws.
            Object oldValue = KotlinHelpers.updateThreadContext(context, this.countOrElement);
            try {
                frame.resumeWith(obj);
            } finally {
                KotlinHelpers.restoreThreadContext(context, oldValue);
            }
            // Runs queued unconfined events until none remain.
            while (eventLoop.processUnconfinedEvent()) {
            }
        } catch (Throwable error) {
            try {
                handleFatalException(error);
            } catch (Throwable fatal) {
                // The use count is decremented on every exit path, including when the fatal
                // handler itself throws.
                eventLoop.decrementUseCount(true);
                throw fatal;
            }
        }
        eventLoop.decrementUseCount(true);
    }

    @Override
    public final Object takeState() {
        Object obj = this.result;
        // Cleared after reading, so the same state cannot be taken twice.
        this.result = ModifierComposer.UNDEFINED;
        return obj;
    }

    @Override
    public final String toString() {
        return "DispatchedContinuation[" + this.dispatcher + ", " + ComposeModifiers.describe(this.continuation) + "]";
    }

    public DispatchedContinuation(int resumeMode) {
        super(resumeMode);
    }
}

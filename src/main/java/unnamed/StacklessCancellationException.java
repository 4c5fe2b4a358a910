/*
 * Cancellation exception that records no stack trace and has a transient job field that
 * serialization skips.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class StacklessCancellationException extends CancellationException {
    public transient CancellationSource job;

    public StacklessCancellationException(String message) {
        super(message);
    }

    @Override
    public final Throwable fillInStackTrace() {
        // Throwable's constructor calls this, so no stack is captured; the empty array keeps
        // getStackTrace non-null.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}

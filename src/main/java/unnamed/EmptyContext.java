/*
 * Acts as a single shared execution context with no elements. Lookups find nothing, removal and
 * folding leave things as they are, and combining it with another context returns that other
 * context.
 */
package unnamed;

import java.io.Serializable;

public final class EmptyContext implements ExecutionContext, Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    public final int hashCode() { return 0; }

    public final ExecutionContext plus(ExecutionContext other) {
        // getClass serves as a null check, so a null argument throws NullPointerException instead
        // of being returned.
        other.getClass();
        return other;
    }

    public final ContextElement get(ContextKey key) { return null; }

    public final Object fold(Lambda2 operation, Object initial) { return initial; }

    public final ExecutionContext minusKey(ContextKey key) { return this; }

    public final String toString() { return "EmptyCoroutineContext"; }
}

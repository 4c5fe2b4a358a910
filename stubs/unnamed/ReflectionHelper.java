/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): a mutable state holder. */
package unnamed;

public final class ReflectionHelper {
    public static java.util.concurrent.atomic.AtomicReference<Object> mutableStateOf(Object value) {
        return new java.util.concurrent.atomic.AtomicReference<>(value);
    }
}

/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): a failed requirement. */
package unnamed;

public final class Preconditions {
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}

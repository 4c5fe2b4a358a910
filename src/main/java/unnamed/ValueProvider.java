/*
 * A BaseProvider that returns a value from each provide call.
 */
package unnamed;

public interface ValueProvider extends BaseProvider {
    Object provide();
}

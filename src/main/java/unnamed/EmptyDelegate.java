/*
 * A final concrete subclass that adds no members to DelegateBase.
 */
package unnamed;

public final class EmptyDelegate extends DelegateBase {
}

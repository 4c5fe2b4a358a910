/*
 * Provides one shared DEFAULT instance of an AbstractHolder that declares no members of its own.
 */
package unnamed;

public final class DefaultHolder extends AbstractHolder {
    public static final DefaultHolder DEFAULT = new DefaultHolder();
}

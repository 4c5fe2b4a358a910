package unnamed;

/**
 * Adds a no-argument dispose() to DisposableBase.
 */
public interface Disposable extends DisposableBase {
    void dispose();
}

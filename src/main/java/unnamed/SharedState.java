/*
 * Builds the shared SharedConfig with its Dispatcher once, at class initialization, and publishes
 * it through SHARED.
 */
package unnamed;

import java.lang.invoke.VarHandle;

public abstract class SharedState {
  public static final SharedConfig SHARED;

  static {
    SharedConfig config = new SharedConfig(0);
    config.dispatcher = new Dispatcher();
    // Make the fully built config visible before publishing it.
    VarHandle.storeStoreFence();
    SHARED = config;
  }
}

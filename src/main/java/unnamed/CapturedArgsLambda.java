/*
 * Holds the arguments of one settings-item call so it can be replayed later. When invoked with a
 * composer, it passes every stored field, the composer and adjusted flags to
 * ModuleGlobals.settingsItem.
 */
package unnamed;

public final class CapturedArgsLambda implements Lambda2 {
    public boolean enabled;
    public Modifier config;
    public String key;
    public long timeoutMs;
    public long delayMs;
    public long intervalMs;
    public boolean active;
    public ComposeLambda hook;
    public long startTime;
    public long endTime;
    public boolean first;
    public boolean second;
    public ComposableContent state;
    public int flags;

    @Override
    public final Object invoke(Object objComposer, Object objInt) {
        // The stored flags get their low bit set and pass through updateChangedFlags before they
        // reach settingsItem. The int argument from the caller is never read.
        ModuleGlobals.settingsItem(enabled, config, key, timeoutMs, delayMs, intervalMs, active, hook,
                startTime, endTime, first, second, state, (Composer) objComposer,
                DrawStyle.updateChangedFlags(flags | 1));

        return Unit.INSTANCE;
    }
}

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
        boolean param1 = this.enabled;
        Modifier param2 = this.config;
        String param3 = this.key;
        long param4 = this.timeoutMs;
        long param5 = this.delayMs;
        long param6 = this.intervalMs;
        boolean param7 = this.active;
        ComposeLambda param8 = this.hook;
        long param9 = this.startTime;
        long param10 = this.endTime;
        boolean param11 = this.first;
        boolean param12 = this.second;
        ComposableContent param13 = this.state;
        int flags = this.flags;

        Composer composer = (Composer) objComposer;

        ModuleGlobals.settingsItem(param1, param2, param3, param4, param5, param6, param7, param8, param9, param10, param11, param12, param13, composer, DrawStyle.updateChangedFlags(flags | 1));

        return Unit.INSTANCE;
    }
}

package unnamed;

public final class IoDispatcher extends CoroutineDispatcherBase {
    public static final IoDispatcher INSTANCE = new IoDispatcher();

    @Override
    public final void dispatch(ExecutionContext context, Runnable block) {
        SchedulerExecutorService.instance.scheduler.dispatch(block, true, false);
    }

    @Override
    public final CoroutineDispatcherBase limitedParallelism(int parallelism) {
        DispatcherChecks.checkParallelism(parallelism);
        // A limit at or above the pool size gives nothing beyond the shared pool, so this
        // dispatcher is returned unchanged.
        return parallelism >= SchedulerSettings.maxPoolSize ? this : super.limitedParallelism(parallelism);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }
}

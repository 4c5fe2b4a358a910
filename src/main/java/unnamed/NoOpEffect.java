package unnamed;

public final class NoOpEffect extends ComposeOperation {
    /**
     * Shared instance with no int or object arguments. Executing it only moves the writer to the
     * end of the parent.
     */
    public static final NoOpEffect DEFAULT = new NoOpEffect(0, 0, 3);

    @Override
    public final void execute(OperationArgs args, NodeApplier applier, SlotTableWriter writer, RememberTracker tracker, OperationErrorContext errorContext) {
        writer.moveToParentEnd();
    }

    public NoOpEffect(int intArgs, int objectArgs, int mask) {
        super(intArgs, objectArgs, mask);
    }
}

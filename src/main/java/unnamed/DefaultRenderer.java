/*
 * Change operation whose execute positions the slot table writer through SwitchComposable with
 * offset 0 and then ends the writer's current group.
 */
package unnamed;

public final class DefaultRenderer extends ChangeOperation {
    public static final DefaultRenderer INSTANCE = new DefaultRenderer(0, 0, 3);

    public DefaultRenderer(int first, int second, int third) { super(first, second, third); }

    @Override
    public final void execute(OperationArgs ctx, ApplierRef constraints, SlotTableWriter writer, RememberTracker state, OperationErrors opts) {
        SwitchComposable.positionWriter(writer, constraints, 0);
        writer.endGroup();
    }
}

/*
 * Applies a pending insertion by running the recorded changes against a separate slot table and
 * then moving that table's content into the main writer.
 */
package unnamed;

public final class FixupInsertionCommand extends ComposeOperation {
    public static final FixupInsertionCommand DEFAULT = new FixupInsertionCommand(0, 3, 1);

    public FixupInsertionCommand(int first, int second, int third) {
        super(first, second, third);
    }

    @Override
    public void execute(OperationArgs operation, NodeApplier applier, SlotTableWriter writer, RememberTracker rememberManager, OperationErrorContext errorContext) {
        // Argument 0 is the anchor, 1 is the table being inserted and 2 holds the fixups and the
        // recorded changes.
        SlotTableData nodeToInsert = (SlotTableData) operation.get(1);
        SlotAnchor slotTarget = (SlotAnchor) operation.get(0);
        InsertionPayload op = (InsertionPayload) operation.get(2);

        SlotTableWriter fixupWriter = nodeToInsert.openWriter();
        try {
            PairHolder lifetimes = null;
            // Without an error context, no holder is passed, and the changes run with null as
            // their last argument.
            if (errorContext != null) {
                lifetimes = new PairHolder(16);
                lifetimes.first = errorContext;
                lifetimes.second = writer;
            }

            if (!op.fixups.allRealized()) {
                RuntimeChecks.reportError("FixupList has pending fixup operations that were not realized. Were there mismatched insertNode() and endNodeInsert() calls?");
            }

            op.changes.executeAndClear(applier, fixupWriter, rememberManager, lifetimes);
        } catch (Throwable error) {
            fixupWriter.close(false);
            throw error;
        }
        fixupWriter.close(true);

        // The move happens only after the writer is closed with true, so the moved group already
        // holds every applied change. The anchor is turned into an index inside the insert table.
        writer.beginInsert();
        slotTarget.getClass();
        writer.moveFrom(nodeToInsert, nodeToInsert.anchorIndex(slotTarget));
        writer.endInsert();
    }
}

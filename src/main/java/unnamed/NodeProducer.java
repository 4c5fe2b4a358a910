/*
 * Runs one of two callbacks chosen by kind for an IndicationHolder: kind 0 refreshes the holder's
 * indication from LocalIndication, and any other kind invalidates the holder's owner and returns
 * true.
 */
package unnamed;

public final class NodeProducer implements ComposeLambda {
  public IndicationHolder node;
  public final int kind;

  public NodeProducer(int kind) {
    super();
    this.kind = kind;
  }

  public final Object produce() {
    switch (this.kind) {
      case 0:
        Object indication = ModifierHelpers.current(this.node, LocalIndication.CURRENT);
        // Anything other than an IndicationNode is reported through Preconditions.check with a
        // message naming the supplied value.
        if (!(indication instanceof IndicationNode)) {
          Preconditions.check("clickable only supports IndicationNodeFactory instances provided to LocalIndication, but Indication was provided instead. Either migrate the Indication implementation to implement IndicationNodeFactory, or use the other clickable overload that takes an Indication parameter, and explicitly pass LocalIndication.current there. The Indication instance provided here was: " + indication);
        }

        IndicationNode previous = this.node.indicationNode;
        this.node.indicationNode = (IndicationNode)indication;
        // Only a real change from an earlier non-null indication matters. If a modifier node
        // exists or the holder is not attached, the old node is detached and cleared, then the
        // indication is invalidated.
        if (previous != null && !EqualityUtil.areEqual(this.node.indicationNode, previous)) {
          IndicationHolder holder = this.node;
          if (holder.indicationModifierNode != null || !holder.isAttached) {
            if (holder.indicationModifierNode != null) {
              holder.detachNode(holder.indicationModifierNode);
            }

            holder = this.node;
            holder.indicationModifierNode = null;
            holder.invalidateIndication();
          }
        }

        return Unit.INSTANCE;
      default:
        this.node.owner.invalidate();
        return true;
    }
  }
}

/*
 * Element for a LayerNode carrying a layer block. create builds a fresh node from it, and update
 * stores a new block in an existing node. Elements are equal only when they hold the same block
 * instance.
 */
package unnamed;

final class LayerNodeElement extends NodeElement {
    public Callback1 layer;

    @Override
    public final NodeBase create() {
        return new LayerNode(this.layer);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LayerNodeElement)) return false;
        return this.layer == ((LayerNodeElement) other).layer;
    }

    @Override
    public final int hashCode() {
        return this.layer.hashCode();
    }

    @Override
    public final void update(NodeBase node) {
        LayerNode layerNode = (LayerNode) node;
        Callback1 block = layerNode.layerBlock = this.layer;
        // A detached node only keeps the block. An attached node also forwards it, through
        // updateLayerBlock(block, true), to the coordinator wrapped by its own coordinator when
        // one exists.
        if (layerNode.node.isAttached) {
            Coordinator wrapped = NodeUtils.requireCoordinator(layerNode, 2).wrapped;
            if (wrapped != null) {
                wrapped.updateLayerBlock(block, true);
            }
        }
    }

    public LayerNodeElement() {}
}

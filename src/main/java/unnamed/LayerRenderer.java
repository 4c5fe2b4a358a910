/*
 * Draw node that runs layer with the scope before drawing the node's content.
 */
package unnamed;

public final class LayerRenderer extends NodeBase implements DrawNode {
    public ComposeFunction layer;

    @Override
    public final void draw(DrawContentScope scope) {
        this.layer.invoke(scope);
        scope.drawContent();
    }
}

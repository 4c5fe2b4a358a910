/*
 * Draws a chain of draw nodes against a shared DrawScopeImpl. drawWithLayer installs one node's
 * density, layout direction, canvas, size and layer into the draw context, records that node in
 * currentNode and calls its draw with this scope. When drawContent2 is called during that draw, it
 * looks past currentNode for the next draw node in the chain and draws it the same way. If no draw
 * node comes before the next layout node, it draws the coordinator that follows instead. The
 * remaining methods forward drawing and unit conversion to drawScope.
 */
package unnamed;

public final class DrawContentScope implements ContentDrawer {
    public DrawScopeImpl drawScope;
    public DrawNode currentNode;

    /**
     * Draws whatever follows currentNode: the next draw nodes in the same chain if there are any,
     * otherwise the content of the next coordinator.
     */
    public final void drawContent2() {
        DrawScopeImpl drawScope = this.drawScope;
        CanvasRef canvas = drawScope.drawContext.getCanvas();
        DrawNode currentNode = this.currentNode;
        // currentNode is the only record of where drawing stands in the chain, so without it there
        // is no node to continue from.
        if (currentNode == null) {
            throw ErrorFactory.create("Attempting to drawContent for a `null` node. This usually means that a call to ContentDrawScope#drawContent() has been captured inside a lambda, and is being invoked outside of the draw pass. Capturing the scope this way is unsupported - if you are trying to record drawContent with graphicsLayer.record(), make sure you are using the GraphicsLayer#record function within DrawScope, instead of the member function on GraphicsLayer.");
        }
        NodeBase current = (NodeBase) currentNode;
        NodeBase next = current.node.child;
        // Find the next draw node in this chain, stopping at the next layout node
        findNext: {
            // aggregateChildKindSet lets the walk be skipped when no later node has bit 4 set.
            // During the walk, a node with bit 2 ends the search with nothing found, and a node
            // with bit 4 ends it with that node kept in next.
            if (next != null && (next.aggregateChildKindSet & 4) != 0) {
                for (; next != null; next = next.child) {
                    int kindSet = next.kindSet;
                    if ((kindSet & 2) != 0) {
                        break;
                    }
                    if ((kindSet & 4) != 0) {
                        break findNext;
                    }
                }
            }
            // Reached when the walk found nothing or met a bit-2 node first; next is forced to
            // null so the coordinator path below runs.
            next = null;
        }
        if (next != null) {
            NodeVector stack = null;
            while (next != null) {
                // A plain draw node is drawn at once through the owner's shared scope, sized from
                // its coordinator's measured size and using the layer currently in the context.
                // After that the loop takes its next node from the stack.
                if (next instanceof DrawNode) {
                    DrawNode drawNode = (DrawNode) next;
                    LayerHandle layer = (LayerHandle) drawScope.drawContext.layer;
                    Coordinator coordinator = NodeUtils.requireCoordinator(drawNode, 4);
                    long size = SizeUtils.toSize(coordinator.measuredSize);
                    LayoutNodeImpl layoutNode = coordinator.layoutNode;
                    ((OwnerView) OwnerLookup.requireOwner(layoutNode)).getSharedDrawScope().drawWithLayer(canvas, size, coordinator, drawNode, layer);
                } else if ((next.kindSet & 4) != 0 && next instanceof DelegateNode) {
                    NodeBase delegate = ((DelegateNode) next).delegate;
                    int count = 0;
                    for (; delegate != null; delegate = delegate.child) {
                        if ((delegate.kindSet & 4) != 0) {
                            if (++count == 1) {
                                next = delegate;
                            } else {
                                if (stack == null) {
                                    stack = new NodeVector(new NodeBase[16]);
                                }
                                if (next != null) {
                                    stack.add(next);
                                    next = null;
                                }
                                stack.add(delegate);
                            }
                        }
                    }
                    // With exactly one match the loop goes round again on that delegate without
                    // touching the stack; with zero or several matches the next node comes from
                    // the stack.
                    if (count == 1) {
                        continue;
                    }
                }
                // When this yields null the while loop ends and drawing of this chain is finished.
                next = NodeUtils.popNext(stack);
            }
            return;
        }
        // No further draw node comes before the next layout node, so the coordinator's content is
        // drawn instead.
        Coordinator coordinator = NodeUtils.requireCoordinator(currentNode, 4);
        // If currentNode's node is the coordinator's tail, the content after it belongs to the
        // wrapped coordinator, which is drawn with the current canvas and layer.
        if (coordinator.getTail() == current.node) {
            coordinator = coordinator.wrapped;
        }
        coordinator.draw(canvas, (LayerHandle) drawScope.drawContext.layer);
    }

    /**
     * Draws one node with its own drawing state and gives the caller's state back afterwards, so
     * nested calls made through drawContent2 do not leave their density, direction, canvas, size
     * or layer behind for the outer node.
     */
    public final void drawWithLayer(CanvasRef canvas, long size, Coordinator coordinator, DrawNode drawNode, LayerHandle layer) {
        // Saved so that, after this node is drawn, currentNode points again at the node whose
        // drawContent2 led to this call.
        DrawNode previousNode = this.currentNode;
        this.currentNode = drawNode;
        DrawScopeImpl drawScope = this.drawScope;
        LayoutDir layoutDirection = coordinator.layoutNode.layoutDirection;
        DrawContextState context = drawScope.drawContext;
        DrawParams params = ((DrawScopeImpl) context.drawScope).drawParams;
        DensityScope previousDensity = params.density;
        LayoutDir previousDirection = params.layoutDirection;
        CanvasRef previousCanvas = context.getCanvas();
        DrawContextState drawContext = drawScope.drawContext;
        long previousSize = drawContext.getSize();
        LayerHandle previousLayer = (LayerHandle) drawContext.layer;
        drawContext.setDensity(coordinator);
        drawContext.setLayoutDirection(layoutDirection);
        drawContext.setCanvas(canvas);
        drawContext.setSize(size);
        drawContext.layer = layer;
        // canvas.save here and canvas.restore in finally stop any clip or transform the node
        // applies from reaching later nodes, even when draw throws.
        canvas.save();
        try {
            drawNode.draw(this);
        } finally {
            canvas.restore();
            drawContext.setDensity(previousDensity);
            drawContext.setLayoutDirection(previousDirection);
            drawContext.setCanvas(previousCanvas);
            drawContext.setSize(previousSize);
            drawContext.layer = previousLayer;
        }
        // This sits outside the finally block, so currentNode is put back only when draw returns
        // normally.
        this.currentNode = previousNode;
    }

    @Override
    public final long getCenter() {
        return this.drawScope.getCenter();
    }

    @Override
    public final DrawContextState getDrawContext() {
        return this.drawScope.drawContext;
    }

    @Override
    public final void drawCircle(long color, float radius, long center, DrawStyleSpec style) {
        this.drawScope.drawCircle(color, radius, center, style);
    }

    @Override
    public final float spToPx(long value) {
        return this.drawScope.spToPx(value);
    }

    @Override
    public final long toSize(long value) {
        return this.drawScope.toSize(value);
    }

    @Override
    public final float getDensity() {
        return this.drawScope.getDensity();
    }

    @Override
    public final float spToDp(long value) {
        return this.drawScope.spToDp(value);
    }

    @Override
    public final long getSize() {
        return this.drawScope.getSize();
    }

    public final void drawPath(PathShape path, long color, DrawStyleSpec style) {
        DrawScopeImpl drawScope = this.drawScope;
        // Builds a paint from color and style through configurePaint with alpha 1.0, then draws on
        // the canvas held in drawParams.
        drawScope.drawParams.canvas.drawPath(path, DrawScopeImpl.configurePaint(drawScope, color, style, 1.0F, 3));
    }

    @Override
    public final LayoutDir getLayoutDirection() {
        return this.drawScope.drawParams.layoutDirection;
    }

    @Override
    public final float getFontScale() {
        return this.drawScope.getFontScale();
    }

    @Override
    public final void drawPathWithBrush(PathShape path, BrushSpec brush, float alpha, DrawStyleSpec style, int blendMode) {
        this.drawScope.drawPathWithBrush(path, brush, alpha, style, blendMode);
    }

    @Override
    public final void drawImage(ImageSource image, long srcOffset, long srcSize, long dstSize, float alpha, ColorFilterSpec colorFilter, int blendMode) {
        this.drawScope.drawImage(image, srcOffset, srcSize, dstSize, alpha, colorFilter, blendMode);
    }

    @Override
    public final void drawRect(long color, long topLeft, long size, float alpha, DrawStyleSpec style, int blendMode) {
        this.drawScope.drawRect(color, topLeft, size, alpha, style, blendMode);
    }

    @Override
    public final long toSp(float value) {
        return this.drawScope.toSp(value);
    }

    @Override
    public final float toDp(int value) {
        return this.drawScope.toDp(value);
    }

    /**
     * Computed here rather than forwarded: pixels divided by density, so 30 px at density 2.0
     * gives 15 dp.
     */
    @Override
    public final float pxToDp(float value) {
        return value / this.drawScope.getDensity();
    }

    @Override
    public final int roundToPx(float value) {
        return this.drawScope.roundToPx(value);
    }

    @Override
    public final void drawLine(long color, long start, long end, float strokeWidth) {
        this.drawScope.drawLine(color, start, end, strokeWidth);
    }

    @Override
    public final void drawStroke(long color, float width, long start, long end, StrokeEffect effect) {
        this.drawScope.drawStroke(color, width, start, end, effect);
    }

    @Override
    public final long dpToSp(float value) {
        return this.drawScope.dpToSp(value);
    }

    /**
     * The inverse of pxToDp: 15 dp at density 2.0 gives 30 px.
     */
    @Override
    public final float toPx(float value) {
        return this.drawScope.getDensity() * value;
    }

    @Override
    public final long toDpSize(long value) {
        return this.drawScope.toDpSize(value);
    }
}

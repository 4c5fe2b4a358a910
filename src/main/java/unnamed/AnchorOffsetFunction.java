/*
 * Computes one of three values for an enter/exit transition from a VisibilityState argument, using
 * the owning EnterExitNode's enter and exit data and the packed size captured at construction.
 * Branch 0 returns a SizeValue that may be resized. Branch 1 returns an OffsetValue driven by
 * alignment, and any other branch returns a slide OffsetValue. In each branch, ordinal 0 reads the
 * enter side, ordinal 2 the exit side, and ordinal 1 reads neither, so the size passes through
 * unchanged or the offset stays 0. Branch 1 also leaves ordinal 0 at offset 0.
 */
package unnamed;

public final class AnchorOffsetFunction extends ArityFunction implements ComposeFunction {
    /**
     * Selects the computation invoke performs; 0 and 1 are distinct cases, and every other value
     * takes the slide case.
     */
    public final int branch;
    public final EnterExitNode owner;
    /**
     * Packed size passed to the size and slide offset functions; branch 0 returns it unchanged
     * when the chosen side has no size function.
     */
    public final long size;

    public AnchorOffsetFunction(EnterExitNode owner, long size, int branch) {
        // Declares a single argument for the ArityFunction base.
        super(1);
        this.branch = branch;
        this.owner = owner;
        this.size = size;
    }

    @Override
    public final Object invoke(Object p0) {
        int branch = this.branch;
        // Starts as the captured size and is overwritten only when the chosen side supplies a size
        // function.
        long asSourceOffset = this.size;
        EnterExitNode pathState = this.owner;
        Object result = null;
        long offset = 0;
        switch (branch) {
            case 0: {
                int ordinal = ((VisibilityState) p0).ordinal();
                // Ordinal 0 takes the enter changeSize and ordinal 2 the exit one; ordinal 1, a
                // null changeSize or a null size function keeps the captured size.
                if (ordinal != 0) {
                    if (ordinal != 1) {
                        if (ordinal != 2) {
                            // Ordinals above 2 go to ErrorUtil.noWhenBranchMatched; null is
                            // returned only if that call returns.
                            ErrorUtil.noWhenBranchMatched();
                            return result;
                        }
                        SizeChange effect = pathState.exit.data.changeSize;
                        if (effect != null) {
                            ComposeFunction compose = effect.sizeFunction;
                            if (compose != null) {
                                // The size function takes the boxed size and returns a SizeValue
                                // whose packed field becomes the result.
                                asSourceOffset = ((SizeValue) compose.invoke(SizeValue.box(asSourceOffset))).packed;
                            }
                        }
                    }
                } else {
                    SizeChange effect2 = pathState.enter.data.changeSize;
                    if (effect2 != null) {
                        ComposeFunction compose = effect2.sizeFunction;
                        if (compose != null) {
                            asSourceOffset = ((SizeValue) compose.invoke(SizeValue.box(asSourceOffset))).packed;
                        }
                    }
                }
                result = SizeValue.box(asSourceOffset);
                return result;
            }
            case 1: {
                VisibilityState anchor = (VisibilityState) p0;
                // Returns a non-zero offset only when both alignments exist and differ, and only
                // for ordinal 2 with an exit changeSize that has a size function, which the size
                // branch also treats as optional. Every other case gives offset 0.
                if (pathState.currentAlignment != null && pathState.getAlignment() != null && !EqualityUtil.areEqual(pathState.currentAlignment, pathState.getAlignment())) {
                    int ordinal = anchor.ordinal();
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal != 2) {
                                ErrorUtil.noWhenBranchMatched();
                                return result;
                            }
                            SizeChange effect = pathState.exit.data.changeSize;
                            if (effect != null && effect.sizeFunction != null) {
                                ComposeFunction compose = effect.sizeFunction;
                                long anchorTransform = this.size;
                                // The exit size function gives the target size, and both
                                // alignments place the captured size within it, left to right.
                                // OffsetValue.combine then joins the two positions.
                                long asTargetOffset = ((SizeValue) compose.invoke(SizeValue.box(anchorTransform))).packed;
                                AlignmentSpec asSourceTransformation = pathState.getAlignment();
                                LayoutDir layoutDirection = LayoutDir.Ltr;
                                long sourceOffset = asSourceTransformation.align(anchorTransform, asTargetOffset, layoutDirection);
                                AlignmentSpec asTargetTransformation = pathState.currentAlignment;
                                offset = OffsetValue.combine(sourceOffset, asTargetTransformation.align(anchorTransform, asTargetOffset, layoutDirection));
                            }
                        }
                    }
                }
                result = OffsetValue.box(offset);
                return result;
            }
            default: {
                VisibilityState anchor = (VisibilityState) p0;
                SlideSpec enterSlide = pathState.enter.data.slide;
                // Both slide offsets are computed from the captured size before the ordinal check;
                // a missing slide contributes 0.
                long enterOffset = enterSlide != null ? ((OffsetValue) enterSlide.offsetFunction.invoke(SizeValue.box(asSourceOffset))).packed : 0L;
                long currentSize = this.size;
                SlideSpec exitSlide = pathState.exit.data.slide;
                long exitOffset = exitSlide != null ? ((OffsetValue) exitSlide.offsetFunction.invoke(SizeValue.box(currentSize))).packed : 0L;
                int ordinal = anchor.ordinal();
                // Ordinal 0 picks the enter offset, ordinal 2 the exit offset, and ordinal 1 keeps
                // 0.
                if (ordinal != 0) {
                    if (ordinal != 1) {
                        if (ordinal != 2) {
                            ErrorUtil.noWhenBranchMatched();
                            return result;
                        }
                        offset = exitOffset;
                    }
                } else {
                    offset = enterOffset;
                }
                result = OffsetValue.box(offset);
                return result;
            }
        }
    }
}

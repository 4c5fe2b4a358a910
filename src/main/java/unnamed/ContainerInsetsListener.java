/*
 * Keeps a window-insets animation in step with the container's first child when that child sits
 * inside the container with gaps. Both callbacks measure the gap on each side between the child
 * and the container edges, clamped at zero. onProgress shrinks the running insets by those gaps,
 * and onStart subtracts them from both animation bounds. When ignoreChildOffsets is set, or every
 * gap is zero, the input is returned unchanged.
 */
package unnamed;

import android.view.View;

import java.util.List;

public final class ContainerInsetsListener extends InsetsAnimationCallback {
    /**
     * The container must have a child at index 0 whenever ignoreChildOffsets is false, because
     * both callbacks read it without a check.
     */
    public final ContainerLayout container;

    public ContainerInsetsListener(ContainerLayout container) {
        super(1);
        this.container = container;
    }

    @Override
    public WindowInsetsCompat onProgress(WindowInsetsCompat windowInsets, List listOfInsets) {
        ContainerLayout container = this.container;
        if (container.ignoreChildOffsets) {
            return windowInsets;
        }
        View child = container.getChildAt(0);
        // In a 1080x2400 container, a child spanning left 0, top 100, right 1080 and bottom 2300
        // gives gaps of (0, 100, 0, 100).
        int left = Math.max(0, child.getLeft());
        int top = Math.max(0, child.getTop());
        int right = Math.max(0, container.getWidth() - child.getRight());
        int bottom = Math.max(0, container.getHeight() - child.getBottom());
        // Only a nonzero gap causes new insets to be built, so a child that fills the container
        // costs nothing per frame.
        if (left != 0 || top != 0 || right != 0 || bottom != 0) {
            return windowInsets.impl.inset(left, top, right, bottom);
        }
        return windowInsets;
    }

    @Override
    public PairHolder onStart(InsetsAnimation windowInsetsAnimation, PairHolder boundsCompat) {
        ContainerLayout containerView = container;
        if (containerView.ignoreChildOffsets) {
            return boundsCompat;
        }
        View child = containerView.getChildAt(0);
        int leftDelta = Math.max(0, child.getLeft());
        int topDelta = Math.max(0, child.getTop());
        int rightDelta = Math.max(0, containerView.getWidth() - child.getRight());
        int bottomDelta = Math.max(0, containerView.getHeight() - child.getBottom());
        if (leftDelta == 0 && topDelta == 0 && rightDelta == 0 && bottomDelta == 0) {
            return boundsCompat;
        }
        InsetValues delta = InsetValues.of(leftDelta, topDelta, rightDelta, bottomDelta);
        // Each bound is reduced through subtractInsets, which floors every side at zero and
        // returns the same object when nothing changed.
        PairHolder result = new PairHolder(27);
        result.first = WindowInsetsCompat.subtractInsets((InsetValues) boundsCompat.first, delta.left, delta.top, delta.right, delta.bottom);
        result.second = WindowInsetsCompat.subtractInsets((InsetValues) boundsCompat.second, delta.left, delta.top, delta.right, delta.bottom);
        return result;
    }
}

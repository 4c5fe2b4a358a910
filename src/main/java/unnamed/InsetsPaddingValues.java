/*
 * Adapts an InsetsSource to PaddingSource. Each side asks the insets for its value using the
 * stored density and converts the result with density.toDp. Left and right pass the layout
 * direction through; top and bottom take none. Two instances are equal when both insets and
 * density are equal by Checks.areEqual.
 */
package unnamed;

public final class InsetsPaddingValues implements PaddingSource {
    public final InsetsSource insets;
    public final DensityScope density;

    public InsetsPaddingValues(InsetsSource insets, DensityScope density) {
        this.insets = insets;
        this.density = density;
    }

    @Override
    public final float calculateLeftPadding(LayoutDir layoutDirection) {
        InsetsSource insets = this.insets;
        DensityScope density = this.density;
        return density.toDp(insets.getLeft(density, layoutDirection));
    }

    @Override
    public final float calculateRightPadding(LayoutDir layoutDirection) {
        InsetsSource insets = this.insets;
        DensityScope density = this.density;
        return density.toDp(insets.getRight(density, layoutDirection));
    }

    @Override
    public final float calculateTopPadding() {
        InsetsSource insets = this.insets;
        DensityScope density = this.density;
        return density.toDp(insets.getTop(density));
    }

    @Override
    public final float calculateBottomPadding() {
        InsetsSource insets = this.insets;
        DensityScope density = this.density;
        return density.toDp(insets.getBottom(density));
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof InsetsPaddingValues)) return false;
        InsetsSource otherInsets = ((InsetsPaddingValues) other).insets;
        return Checks.areEqual(this.insets, otherInsets) && Checks.areEqual(this.density, ((InsetsPaddingValues) other).density);
    }

    @Override
    public final int hashCode() {
        // Mixes both fields that equals compares, so equal instances hash alike.
        return this.insets.hashCode() * 31 + this.density.hashCode();
    }

    @Override
    public final String toString() {
        return "InsetsPaddingValues(insets=" + this.insets + ", density=" + this.density + ')';
    }
}

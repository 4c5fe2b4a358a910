/*
 * Corner size computed as a percentage of PackedSize.minDimension of the given packed size.
 */
package unnamed;

public final class PercentageCornerSize implements CornerSizeSpec {
    public float percent;

    @Override
    public final float calculateCornerSize(long ownSize, ScreenDensity density) {
        // For example, percent 25 with a minimum dimension of 80 gives 0.25 × 80 = 20; density is
        // not read.
        return (this.percent / 100.0f) * PackedSize.minDimension(ownSize);
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PercentageCornerSize)) {
            return false;
        }
        // Float.compare treats NaN as equal to itself and 0.0 as unequal to -0.0, which matches
        // Float.hashCode below.
        return Float.compare(this.percent, ((PercentageCornerSize) other).percent) == 0;
    }

    public final int hashCode() {
        return Float.hashCode(this.percent);
    }

    public final String toString() {
        return "CornerSize(size = " + this.percent + "%)";
    }
}

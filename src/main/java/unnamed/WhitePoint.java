/*
 * A CIE chromaticity point with equality and hashing by value, convertible to XYZ tristimulus
 * values with Y set to 1.
 */
package unnamed;

public final class WhitePoint {
    public final float x;
    public final float y;

    public WhitePoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final float[] toXyz() {
        float xf = this.x;
        float yf = this.y;
        // X = x/y and Z = (1 − x − y)/y. For x=0.3127 and y=0.3290 this gives about [0.9505, 1,
        // 1.0891]. When y is 0, the division yields infinity or NaN.
        return new float[]{xf / yf, 1.0f, ((1.0f - xf) - yf) / yf};
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof WhitePoint)) return false;

        WhitePoint wp = (WhitePoint) other;
        // Float.compare treats NaN as equal to itself and 0.0 as different from −0.0, which agrees
        // with hashCode.
        if (Float.compare(this.x, wp.x) != 0) return false;
        return Float.compare(this.y, wp.y) == 0;
    }

    public final int hashCode() {
        return Float.hashCode(this.y) + (Float.hashCode(this.x) * 31);
    }

    public final String toString() {
        return TextBuilders.closeWithFloat(new StringBuilder("WhitePoint(x=").append(this.x).append(", y="), this.y, ')');
    }
}

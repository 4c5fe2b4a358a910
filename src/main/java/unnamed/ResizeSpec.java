/*
 * Animation spec that builds a fresh tween from its width, height and converter on each vectorize
 * call. It ignores the converter argument. Equality and hashing use the same three fields.
 */
package unnamed;

import java.lang.invoke.VarHandle;

public final class ResizeSpec implements SpecBase {
    public int width;
    public int height;
    public FloatMapper converter;

    public final VectorizedTween build() {
        int width = this.width;
        int height = this.height;
        FloatMapper converter = this.converter;
        VectorizedTween tween = new VectorizedTween();
        tween.width = width;
        tween.height = height;
        FloatTween floatTween = new FloatTween();
        floatTween.width = width;
        floatTween.converter = converter;
        // The long literal promotes the multiplication to long, so a width of 3000 gives
        // 3,000,000,000 rather than an overflowed int.
        floatTween.widthNanos = width * 1000000L;
        floatTween.heightNanos = height * 1000000L;
        VarHandle.storeStoreFence();
        tween.animation = new VectorizedFloatSpec(floatTween);
        // Publishes the fully built animation before the tween is returned.
        VarHandle.storeStoreFence();
        return tween;
    }

    @Override
    public final VectorizedSpec vectorize(VectorConverter state) {
        return build();
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ResizeSpec)) return false;
        ResizeSpec that = (ResizeSpec) other;
        return that.width == this.width
                && that.height == this.height
                && EqualityUtil.areEqual(that.converter, this.converter);
    }

    @Override
    public final int hashCode() {
        // Example: a converter hash of 7, width 2 and height 3 give (7 + 62) * 31 + 3 = 2142.
        return (this.converter.hashCode() + this.width * 31) * 31 + this.height;
    }
}

/*
 * Holds a relative reflective quadratic step by its dx and dy offsets, and compares instances by
 * value.
 */
package unnamed;

public final class RelativeReflectiveQuadTo extends ReflectiveQuad {
   public float x;
   public float y;

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RelativeReflectiveQuadTo)) {
         return false;
      } else {
         RelativeReflectiveQuadTo quad = (RelativeReflectiveQuadTo) other;
         // Unlike ==, Float.compare treats NaN as equal to NaN and 0.0f as unequal to -0.0f, which
         // matches Float.hashCode.
         if (Float.compare(this.x, quad.x) != 0) {
            return false;
         } else {
            return Float.compare(this.y, quad.y) == 0;
         }
      }
   }

   @Override
   public final int hashCode() {
      return Float.hashCode(this.x) * 31 + Float.hashCode(this.y);
   }

   @Override
   public final String toString() {
      // The fields x and y are printed as dx and dy.
      return StringHelpers.finish(new StringBuilder("RelativeReflectiveQuadTo(dx=").append(this.x).append(", dy="), this.y, ')');
   }

   public RelativeReflectiveQuadTo(int type) {
      super(type);
   }
}

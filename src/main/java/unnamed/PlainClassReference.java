/*
 * Wraps a Class so that equality, hashing and text come from that class; every method dereferences
 * referencedClass, so it must be set first.
 */
package unnamed;

public final class PlainClassReference implements ClassContainer {
    public Class referencedClass;

    public final boolean equals(Object other) {
        return other instanceof PlainClassReference && referencedClass.equals(((PlainClassReference) other).referencedClass);
    }

    public final int hashCode() {
        return referencedClass.hashCode();
    }

    public final String toString() {
        return referencedClass.toString() + " (Kotlin reflection is not available)";
    }
}

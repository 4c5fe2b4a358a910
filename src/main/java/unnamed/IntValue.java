/*
 * Immutable value entry holding one int, with equality and hashing on that int.
 */
package unnamed;

public final class IntValue extends ValueEntry {
    public final int value;

    public IntValue(int value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof IntValue)) return false;
        IntValue that = (IntValue) other;
        return this.value == that.value;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.value);
    }

    @Override
    public final String toString() {
        // For value 5 this gives "IntVal(value=5)", a prefix that differs from the class name.
        return "IntVal(value=" + this.value + ")";
    }
}

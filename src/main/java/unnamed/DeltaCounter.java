/*
 * Mutable counter with value equality on count, so two counters with equal counts are equal and
 * hash alike.
 */
package unnamed;

public final class DeltaCounter {
    /**
     * Changing count while the object is a key in a hash-based collection changes its hash and
     * breaks lookups.
     */
    public int count = 0;

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DeltaCounter)) return false;
        DeltaCounter that = (DeltaCounter) other;
        return this.count == that.count;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.count);
    }

    @Override
    public final String toString() {
        return StringConcat.appendAndBuild(new StringBuilder("DeltaCounter(count="), this.count, ')');
    }
}

package unnamed;

/**
 * Equality and hash depend only on key, which must be non-null. toString reports "OpaqueKey".
 */
public final class StringKey {
    public final String key;

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof StringKey) {
            StringKey key = (StringKey) other;
            if (this.key.equals(key.key)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        return this.key.hashCode();
    }

    public final String toString() {
        return "OpaqueKey(key=" + key + ")";
    }

    public StringKey(String key) {
        this.key = key;
    }
}

package unnamed;

public abstract class Duration implements Comparable {
    public static final ComposerKey cache = new ComposerKey(24);
    public static final long INFINITE = DurationMath.fromMillis(4611686018427387903L);
    public static final long NEG_INFINITE = DurationMath.fromMillis(-4611686018427387903L);

    public static final long addRaw(long millis, long nanos) {
        long nanosAsMillis = nanos / 1000000L;
        long sum = DurationMath.saturatingAdd(millis, nanosAsMillis);
        // The range check is in milliseconds. Shift binds looser than +, so the whole nanosecond
        // sum is shifted. For example, millis 1 and nanos 500 give (1000000+500)<<1 = 2001000.
        // Larger sums fall back to the millisecond form.
        if (-4611686018426L <= sum && sum < 4611686018427L) {
            int nanosInMillis = DurationConstants.nanosInMillis;
            // Fits the nanosecond range: stored as nanoseconds shifted left by one bit.
            return sum * 1000000L + (nanos - nanosAsMillis * 1000000L) << 1;
        }
        return DurationMath.fromMillis(sum);
    }
}

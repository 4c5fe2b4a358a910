package unnamed;

public final class LoopingTiming implements TimedAnimation {
    public SpecWrapper baseCurve;
    public RepeatBehavior repeatMode;
    public long period;
    public long offset;

    @Override
    public final long getDurationNanos(AnimVector velocity, AnimVector initialValue, AnimVector targetValue) {
        // Repeats without end, so the duration is always Long.MAX_VALUE.
        return Long.MAX_VALUE;
    }

    /**
     * Period must be non-zero. Restart wraps by modulo, and the other mode mirrors odd iterations.
     * With period 100: 250 gives 50 either way, while 350 gives 50 for Restart and 400-350=50 when
     * mirrored.
     */
    public final long phaseWithinPeriod(long playTimeNanos) {
        long localTimePlusOffset = playTimeNanos + this.offset;
        // Time at or before the start, offset included, maps to phase 0.
        if (localTimePlusOffset <= 0) return 0L;

        long period = this.period;
        long iterations = localTimePlusOffset / period;

        if (this.repeatMode == RepeatBehavior.Restart) {
            return localTimePlusOffset - (iterations * period);
        }

        if (iterations % 2 == 0) {
            return localTimePlusOffset - (iterations * period);
        } else {
            return (iterations + 1) * period - localTimePlusOffset;
        }
    }

    public final AnimVector startVelocityAt(long playTimeNanos, AnimVector initialValue, AnimVector targetValue, AnimVector originalTarget) {
        // Within the first period the passed value is returned unchanged. Later, the base curve's
        // velocity at period minus offset is used.
        if (playTimeNanos + this.offset <= this.period) {
            return targetValue;
        }
        SpecWrapper tempCurve = this.baseCurve;
        long tempTime = this.period - this.offset;
        return ((VectorAnimation) tempCurve.animation).getVelocityFromNanos(tempTime, initialValue, originalTarget, targetValue);
    }

    @Override
    public final AnimVector getVelocityFromNanos(long playTimeNanos, AnimVector initialValue, AnimVector targetValue, AnimVector velocity) {
        SpecWrapper curve = this.baseCurve;
        long phase = phaseWithinPeriod(playTimeNanos);
        AnimVector target = startVelocityAt(playTimeNanos, initialValue, velocity, targetValue);
        return ((VectorAnimation) curve.animation).getVelocityFromNanos(phase, initialValue, targetValue, target);
    }

    @Override
    public final AnimVector getValueFromNanos(long playTimeNanos, AnimVector initialValue, AnimVector targetValue, AnimVector velocity) {
        SpecWrapper curve = this.baseCurve;
        long phase = phaseWithinPeriod(playTimeNanos);
        AnimVector target = startVelocityAt(playTimeNanos, initialValue, velocity, targetValue);
        return ((VectorAnimation) curve.animation).getValueFromNanos(phase, initialValue, targetValue, target);
    }

    @Override
    public final boolean isInfinite() {
        return true;
    }
}

/*
 * Turns a velocity f into a DecaySample holding that velocity, a distance and a duration in
 * milliseconds. All three are derived from logDecay and DecayConstants.exponent.
 */
package unnamed;

public final class DecaySampler {
    public float amplitude;
    public float decayRate;

    public final DecaySample sample(float f) {
        double logDecay = logDecay(f);
        double d = DecayConstants.exponent;
        double t = logDecay / (d - 1);
        DecaySample result = new DecaySample();
        result.velocity = f;
        result.distance = (float) (Math.exp(d / (d - 1) * logDecay) * (this.amplitude * this.decayRate));
        // The duration is exp(logDecay / (exponent - 1)) seconds, scaled to milliseconds and
        // truncated toward zero by the long cast.
        result.duration = (long) (Math.exp(t) * 1000.0d);
        return result;
    }

    public final double logDecay(float f) {
        float[] splineValues = SplineData.values;
        // Takes the log of |f| * 0.35 over amplitude * decayRate, so the sign of f has no effect
        // here.
        return Math.log((double) (Math.abs(f) * 0.35f) / (this.amplitude * this.decayRate));
    }
}

/* The module app's settings model: a solid fill colour (ARGB). */

public final class mg1 {
    public final long a;

    public mg1(long color) {
        this.a = color;
    }
}

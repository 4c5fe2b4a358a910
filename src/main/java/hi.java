/* The module app's settings model: the icon colour. */

public final class hi {
    public static final long b = 0xFF3C4043L;

    private hi() {}
}

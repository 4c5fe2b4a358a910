/* The module app's settings model: a click's result; a is the one that opens no page. */

public final class gs1 {
    public static final gs1 a = new gs1();

    private gs1() {}
}

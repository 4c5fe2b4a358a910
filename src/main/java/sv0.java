/* The module app's settings model: an int select value. */

public final class sv0 extends uv0 {
    public final int a;

    sv0(int value) {
        this.a = value;
    }
}

/* The module app's settings model: one option of a select: its value (a) and its label's string id (b). */

public final class h21 {
    public uv0 a;
    public int b;
}

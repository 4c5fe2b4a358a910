/* The module app's settings model: a main-list row that opens one entry. */

public final class qm {
    public final bb a;

    public qm(bb entry) {
        this.a = entry;
    }
}

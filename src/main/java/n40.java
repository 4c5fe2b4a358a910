/* The module app's settings model: a row's click callback. */

public final class n40 implements Runnable {
    private final Runnable onClick;

    public n40(Runnable onClick) {
        this.onClick = onClick;
    }

    @Override
    public void run() {
        onClick.run();
    }
}

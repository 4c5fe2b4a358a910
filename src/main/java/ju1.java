/* The module app's settings model: builds an icon's outline; r moves to a point, p draws a line to one, h closes the outline. */

import android.graphics.Path;

public final class ju1 {
    public final Path e = new Path();

    /** The int is the host toolkit's capacity hint and is not used here. */
    public ju1(int capacity) {
    }

    public void r(float x, float y) {
        e.moveTo(x, y);
    }

    public void p(float x, float y) {
        e.lineTo(x, y);
    }

    public void h() {
        e.close();
    }
}

/* The module app's settings model: a switch; its preference key is a, its title and summary are string ids. */

import java.util.List;

public final class k21 {
    public final String a;
    public final int b;
    public final Integer c;

    /** The list and the int flags are the host toolkit's defaults and are not used here. */
    k21(String key, int title, Integer summary, List<Object> unused, int flags) {
        this.a = key;
        this.b = title;
        this.c = summary;
    }
}

/* The module app's settings model: a main-list group of entries under a title. */

import java.util.List;

public final class pm {
    public final String a;
    public List<Object> b;

    pm(String title, List<Object> entries) {
        this.a = title;
        this.b = entries;
    }
}

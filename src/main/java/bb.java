/* The module app's settings model: one entry, a title or target package (a), and its items (b). */

import java.util.List;

public final class bb {
    public Object a;
    public List<Object> b;
}

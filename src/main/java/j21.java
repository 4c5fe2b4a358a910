/* The module app's settings model: a select of options (h21); the chosen value is written under key a. */

import java.util.List;

public final class j21 {
    public final String a;
    public final int b;
    public final uv0 c;
    public final List<Object> d;

    j21(String key, int title, uv0 defaultValue, List<Object> options, int flags) {
        this.a = key;
        this.b = title;
        this.c = defaultValue;
        this.d = options;
    }
}

/* The module app's settings model: the module's scope packages (a), its entries (b..h), the main
 * list that the settings screen shows (i) and all entries (j). ExtraPrefsUI rewrites these when
 * the screen is created. */

import com.elvaza.mixflipmod.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class cb {
    /** The packages the module hooks; "system" is the system server. */
    public static List<Object> a = new ArrayList<>(Arrays.asList("system", "com.android.systemui",
            "com.miui.fliphome", "com.tencent.wetype", "com.android.contacts", "com.miui.calculator",
            "com.netease.cloudmusic", "com.miui.gallery"));

    public static final bb b = entry("外屏系统框架");
    public static final bb c = entry("外屏系统界面",
            toggle("sysui_control_center", R.string.sysui_control_center_title, null),
            toggle("sysui_notification", R.string.sysui_notification_title, null),
            toggle("sysui_status_bar_clock", R.string.sysui_status_bar_clock_title, null),
            toggle("sysui_hide_outer_status_bar", R.string.sysui_hide_outer_status_bar_title, null));
    public static final bb d = entry("外屏小部件",
            toggle("trio_text_alignment", R.string.trio_text_alignment_title, null),
            toggle("widget_import", R.string.widget_import_title, null));
    public static final bb e = entry("com.miui.gallery");
    public static final bb g = app("com.tencent.wetype",
            toggle("wechat_ime_fit", R.string.wechat_ime_fit_title, null));
    public static final bb h = app("com.netease.cloudmusic");
    private static final bb calculator = app("com.miui.calculator",
            toggle("hide_outer_com.miui.calculator", R.string.hide_outer_calculator_title, null));

    public static List<Object> i = new ArrayList<>(Arrays.asList(new qm(b), new qm(c), new qm(d),
            new pm("应用", new ArrayList<>(Arrays.asList(g, h, calculator, e)))));
    public static List<Object> j = new ArrayList<>(Arrays.asList(b, c, d, e, g, h, calculator));

    private cb() {}

    private static bb entry(String titleOrPackage, Object... items) {
        bb entry = new bb();
        entry.a = titleOrPackage;
        entry.b = new ArrayList<>(Arrays.asList(items));
        return entry;
    }

    /** An app's entry: its own items, then its outer status-bar height switch. */
    private static bb app(String pkg, Object... items) {
        bb entry = entry(pkg, items);
        entry.b.add(toggle("outer_app_status_height_" + pkg, R.string.outer_app_status_height_title,
                R.string.outer_app_status_height_summary));
        return entry;
    }

    private static k21 toggle(String key, int title, Integer summary) {
        return new k21(key, title, summary, null, 24);
    }
}

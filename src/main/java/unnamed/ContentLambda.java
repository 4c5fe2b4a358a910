/*
 * The settings app's screen content, told apart by label; label 13 is the settings screen. It is
 * built with plain views into the host: the header, the module's scope, the entries of the settings
 * model's main list (cb.i), and for an entry its page of switches and selects, which write the
 * app's mixflipmod preferences. The model is in the default package, so it is reached by name from
 * the activity's class loader, as ExtraPrefsUI reaches it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.elvaza.mixflipmod.R;
import com.valvidex.flipextra.ExtraPrefsUI;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class ContentLambda implements Consumer<ViewGroup> {
    /** A row click as ExtraPrefsUI.tryHandleVirtualMenuClick reads it: d is the row type, e wraps the entry. */
    public static final class MenuClick {
        public int d;
        public Object e;
    }

    public final int label;
    public Activity activity;
    private SharedPreferences prefs;
    private ClassLoader cl;
    private LinearLayout page;

    public ContentLambda(int label) {
        this.label = label;
    }

    @Override
    public void accept(ViewGroup host) {
        if (label != 13) return;
        prefs = activity.getSharedPreferences("mixflipmod", Context.MODE_PRIVATE);
        ExtraPrefsUI.ensureDefaults(prefs);
        cl = activity.getClassLoader();
        page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        page.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(page);
        host.addView(scroll);
        showMain();
    }

    private void showMain() {
        page.removeAllViews();
        addText(activity.getString(R.string.app_header), 18);
        List<String> scope = new ArrayList<>();
        for (Object pkg : (List<?>) field(null, "cb", "a")) scope.add(String.valueOf(pkg));
        addText("作用域：" + String.join("、", ExtraPrefsUI.filterScopePackages(scope)), 13);
        for (Object item : (List<?>) field(null, "cb", "i")) {
            String type = item.getClass().getName();
            if ("qm".equals(type)) {
                entryRow(field(item, "qm", "a"));
            } else if ("pm".equals(type)) {
                addText(String.valueOf(field(item, "pm", "a")), 14);
                for (Object entry : (List<?>) field(item, "pm", "b")) entryRow(entry);
            }
        }
    }

    private void entryRow(Object entry) {
        String title = String.valueOf(field(entry, "bb", "a"));
        Runnable open = () -> click(entry);
        try {
            Object callback = cl.loadClass("n40").getConstructor(Runnable.class).newInstance(open);
            Object host = cl.loadClass("u50").getConstructor(ViewGroup.class).newInstance(page);
            if (ExtraPrefsUI.tryRenderVirtualMenuRow(title, callback, host, 0)) return;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        addText(appLabel(title), 16).setOnClickListener(v -> open.run());
    }

    private void click(Object entry) {
        MenuClick click = new MenuClick();
        click.d = 13;
        try {
            Class<?> bb = cl.loadClass("bb");
            click.e = cl.loadClass("qm").getDeclaredConstructor(bb).newInstance(entry);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (ExtraPrefsUI.tryHandleVirtualMenuClick(click) == null) showPage(entry);
    }

    private void showPage(Object entry) {
        page.removeAllViews();
        addText("‹ 返回", 15).setOnClickListener(v -> showMain());
        addText(appLabel(String.valueOf(field(entry, "bb", "a"))), 18);
        for (Object item : (List<?>) field(entry, "bb", "b")) {
            String type = item.getClass().getName();
            if ("k21".equals(type)) {
                switchRow(item);
            } else if ("j21".equals(type)) {
                selectRow(item);
            }
        }
    }

    private void switchRow(Object item) {
        String key = (String) field(item, "k21", "a");
        Switch toggle = new Switch(activity);
        toggle.setText(activity.getString((Integer) field(item, "k21", "b")));
        toggle.setChecked(prefs.getBoolean(key, false));
        toggle.setOnCheckedChangeListener((b, on) -> prefs.edit().putBoolean(key, on).apply());
        page.addView(toggle);
        Integer summary = (Integer) field(item, "k21", "c");
        if (summary != null) addText(activity.getString(summary), 13);
    }

    private void selectRow(Object item) {
        String key = (String) field(item, "j21", "a");
        addText(activity.getString((Integer) field(item, "j21", "b")), 16);
        int current = prefs.getInt(key, (Integer) field(field(item, "j21", "c"), "sv0", "a"));
        RadioGroup group = new RadioGroup(activity);
        for (Object option : (List<?>) field(item, "j21", "d")) {
            int value = (Integer) field(field(option, "h21", "a"), "sv0", "a");
            RadioButton button = new RadioButton(activity);
            button.setText(activity.getString((Integer) field(option, "h21", "b")));
            group.addView(button);
            if (value == current) button.setChecked(true);
            button.setOnCheckedChangeListener((b, on) -> {
                if (on) prefs.edit().putInt(key, value).apply();
            });
        }
        page.addView(group);
    }

    /** An installed package shows as its app label; any other title as it is. */
    private String appLabel(String title) {
        try {
            PackageManager pm = activity.getPackageManager();
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(title, 0)));
        } catch (PackageManager.NameNotFoundException e) {
            return title;
        }
    }

    private TextView addText(String text, int sp) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setPadding(0, dp(8), 0, dp(8));
        page.addView(view);
        return view;
    }

    /** Reads a field of a settings-model class; a static one when target is null. */
    private Object field(Object target, String className, String name) {
        try {
            return cl.loadClass(className).getField(name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}

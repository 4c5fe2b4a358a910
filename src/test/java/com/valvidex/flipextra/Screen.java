package com.valvidex.flipextra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: finding and clicking rows by their text, installed apps and fresh static state. */
final class Screen {
    private Screen() {}

    /** The first text view whose text starts with text, or null. */
    static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the row that shows text (the view itself or the nearest ancestor that takes clicks). */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no row " + text);
        while (!view.hasOnClickListeners() && !view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The content of the page (dialog) opened last. */
    static View page() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Installs a launchable app. */
    static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    /**
     * Robolectric keeps class statics from one test to the next; the module's once-per-process
     * state and the folder store's caches start fresh for each test, as in a new process.
     */
    static void freshProcess() throws Exception {
        set(ExtraPrefsUI.class, "sDefaultsChecked", false);
        for (String cache : new String[]{"sCachedWidgetJson", "sCachedDesktopJson", "sCachedSideAutoFill",
                "sParsedDesktopFolders", "sDesktopFolderById"}) {
            set(FlipFolderStore.class, cache, null);
        }
        set(FlipFolderStore.class, "sCachedOuterDesktopPkgs", new java.util.LinkedHashSet<String>());
    }

    static void set(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

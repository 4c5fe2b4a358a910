/*
 * Starts the settings app's MainActivity under Robolectric and prints its screen, then each
 * entry's page or folder page:
 *   mvn -q test -Dtest=SettingsStart
 * Not one of the tests: its name keeps it out of the default run.
 */
package com.elvaza.mixflipmod.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsStart {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = activity.findViewById(android.R.id.content);
        System.out.println("== MainActivity (" + activity.lifecycleRegistry.state + ")");
        List<View> rows = walk(root, true);
        for (int i = 0; i < rows.size(); i++) {
            View row = walk(root, false).get(i);
            Dialog before = ShadowDialog.getLatestDialog();
            row.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog opened = ShadowDialog.getLatestDialog();
            if (opened != null && opened != before && opened.isShowing()) {
                System.out.println("== folder page");
                walk(opened.getWindow().getDecorView(), true);
                opened.dismiss();
            } else {
                System.out.println("== entry page");
                walk(root, true).get(0).performClick();
            }
        }
    }

    /** Returns the clickable rows; with print, prints each text on screen, a switch with its state. */
    private static List<View> walk(View view, boolean print) {
        List<View> clickable = new ArrayList<>();
        walk(view, print, clickable);
        return clickable;
    }

    private static void walk(View view, boolean print, List<View> clickable) {
        if (view.hasOnClickListeners() && !(view instanceof CompoundButton)) clickable.add(view);
        if (view instanceof TextView) {
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            if (print) System.out.println("  " + state + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i), print, clickable);
        }
    }
}

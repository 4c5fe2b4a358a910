/*
 * The module app's folder pages, opened from the two virtual entries of the settings screen. Each
 * page is a full-screen dialog of plain views that edits, through FlipFolderStore, what fliphome
 * shows: the desktop folders (name, size, apps and which of them are hidden from the desktop) and
 * the widget folder (name, apps, smart sort, side auto-fill). A save goes through the store's own
 * save methods, which write the app's preferences and broadcast the change to fliphome.
 */
package com.valvidex.flipextra;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FlipFolderManagerUI {

    private FlipFolderManagerUI() {}

    /**
     * 外屏桌面文件夹管理页：列出文件夹，新建 / 编辑 / 删除后整体保存。
     * 页面显示期间接收 fliphome 上报的外屏桌面包列表。
     */
    public static void openDesktopFoldersPage(Activity act) {
        List<FlipFolderStore.FolderItem> folders = FlipFolderStore.loadDesktopFolders(act);
        for (FlipFolderStore.FolderItem f : folders) FlipFolderStore.pruneUninstalledFromFolder(act, f);

        LinearLayout body = new LinearLayout(act);
        Dialog page = newPage(act, "外屏桌面文件夹", body);
        LinearLayout list = vertical(act);
        body.addView(list);
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            list.removeAllViews();
            for (FlipFolderStore.FolderItem f : folders) {
                List<String> labels = new ArrayList<>();
                for (String pkg : f.packages) labels.add(FlipFolderStore.loadAppLabel(act, pkg));
                TextView row = text(act, f.name + "  " + f.sizeLabel() + "\n" + String.join("、", labels), 15);
                row.setOnClickListener(v -> editDesktopFolder(act, folders, f, render[0]));
                list.addView(row);
            }
        };
        render[0].run();
        body.addView(button(act, "新建文件夹", v -> editDesktopFolder(act, folders, null, render[0])));

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                List<String> pkgs = intent.getStringArrayListExtra(FlipFolderStore.EXTRA_OUTER_PKGS);
                FlipFolderStore.saveOuterDesktopPackagesInFlipMod(context, pkgs);
            }
        };
        page.setOnShowListener(d -> act.registerReceiver(receiver,
                new IntentFilter(FlipFolderStore.ACTION_OUTER_DESKTOP_PKGS), Context.RECEIVER_EXPORTED));
        page.setOnDismissListener(d -> act.unregisterReceiver(receiver));
        page.show();
        FlipFolderStore.requestOuterDesktopPackagesFromFlipHome(act);
    }

    /** 编辑一个文件夹；folder 为 null 时新建。保存、删除都写回整个列表。 */
    private static void editDesktopFolder(Activity act, List<FlipFolderStore.FolderItem> folders,
                                          FlipFolderStore.FolderItem folder, Runnable onSaved) {
        LinearLayout body = new LinearLayout(act);
        Dialog page = newPage(act, folder == null ? "新建文件夹" : "编辑文件夹", body);
        EditText name = new EditText(act);
        name.setText(folder == null ? "文件夹" : folder.name);
        body.addView(name);

        body.addView(text(act, "列数", 14));
        RadioGroup cols = spanGroup(act, folder == null ? 1 : folder.colSpan);
        body.addView(cols);
        body.addView(text(act, "行数", 14));
        RadioGroup rows = spanGroup(act, folder == null ? 1 : folder.rowSpan);
        body.addView(rows);

        // 可选应用：外屏桌面上的应用，加上文件夹里已有的。
        Set<String> candidates = new LinkedHashSet<>();
        if (folder != null) candidates.addAll(folder.packages);
        candidates.addAll(FlipFolderStore.loadOuterDesktopPackages(act));
        body.addView(text(act, "应用（右侧勾选：桌面隐藏）", 14));
        Map<String, CheckBox> inFolder = new LinkedHashMap<>();
        Map<String, CheckBox> hidden = new LinkedHashMap<>();
        for (String pkg : candidates) {
            LinearLayout row = new LinearLayout(act);
            CheckBox app = new CheckBox(act);
            app.setText(FlipFolderStore.loadAppLabel(act, pkg));
            app.setChecked(folder != null && folder.packages.contains(pkg));
            CheckBox hide = new CheckBox(act);
            hide.setText("桌面隐藏");
            hide.setChecked(folder != null && folder.hiddenFromDesktop.contains(pkg));
            row.addView(app, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(hide);
            body.addView(row);
            inFolder.put(pkg, app);
            hidden.put(pkg, hide);
        }

        body.addView(button(act, "保存", v -> {
            List<String> pkgs = new ArrayList<>();
            List<String> hiddenPkgs = new ArrayList<>();
            for (Map.Entry<String, CheckBox> e : inFolder.entrySet()) {
                if (!e.getValue().isChecked()) continue;
                pkgs.add(e.getKey());
                if (hidden.get(e.getKey()).isChecked()) hiddenPkgs.add(e.getKey());
            }
            int col = FlipFolderStore.clampSpan(cols.getCheckedRadioButtonId());
            int row = FlipFolderStore.clampSpan(rows.getCheckedRadioButtonId());
            FlipFolderStore.FolderItem f = folder;
            if (f == null) {
                f = new FlipFolderStore.FolderItem("f_" + System.currentTimeMillis(), null, pkgs);
                folders.add(f);
            } else if (f.colSpan != col || f.rowSpan != row) {
                f.sizeRev++;
            }
            f.name = name.getText().toString();
            f.colSpan = col;
            f.rowSpan = row;
            f.packages.clear();
            f.packages.addAll(pkgs);
            f.hiddenFromDesktop.clear();
            f.hiddenFromDesktop.addAll(hiddenPkgs);
            FlipFolderStore.saveDesktopFolders(act, folders);
            page.dismiss();
            onSaved.run();
        }));
        if (folder != null) {
            body.addView(button(act, "删除文件夹", v -> {
                folders.remove(folder);
                FlipFolderStore.saveDesktopFolders(act, folders);
                page.dismiss();
                onSaved.run();
            }));
        }
        page.show();
    }

    /**
     * 外屏小部件文件夹页：名称、应用（最多 MAX_WIDGET_APPS 个，取自可启动应用）、智能排序，
     * 以及小封面栏自动补齐开关（即时生效）。
     */
    public static void openWidgetFolderPage(Activity act) {
        FlipFolderStore.FolderItem folder = FlipFolderStore.loadWidgetFolder(act);
        LinearLayout body = new LinearLayout(act);
        Dialog page = newPage(act, "外屏小部件文件夹", body);

        Switch autoFill = new Switch(act);
        autoFill.setText("小封面栏自动补齐");
        autoFill.setChecked(FlipFolderStore.isSideAutoFillEnabled(act));
        autoFill.setOnCheckedChangeListener((b, on) -> FlipFolderStore.setSideAutoFillEnabled(act, on));
        body.addView(autoFill);

        EditText name = new EditText(act);
        name.setText(folder.name);
        body.addView(name);
        Switch smartSort = new Switch(act);
        smartSort.setText("智能排序（按点击次数）");
        smartSort.setChecked(folder.smartSort);
        body.addView(smartSort);

        body.addView(text(act, "应用（最多 " + FlipFolderStore.MAX_WIDGET_APPS + " 个）", 14));
        Set<String> candidates = new LinkedHashSet<>(folder.packages);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo ri : act.getPackageManager().queryIntentActivities(launcher, 0)) {
            candidates.add(ri.activityInfo.packageName);
        }
        List<String> picked = new ArrayList<>(folder.packages);
        for (String pkg : candidates) {
            CheckBox app = new CheckBox(act);
            app.setText(FlipFolderStore.loadAppLabel(act, pkg));
            app.setChecked(picked.contains(pkg));
            app.setOnCheckedChangeListener((b, on) -> {
                if (!on) {
                    picked.remove(pkg);
                } else if (picked.size() < FlipFolderStore.MAX_WIDGET_APPS) {
                    picked.add(pkg);
                } else {
                    b.setChecked(false);
                }
            });
            body.addView(app);
        }

        body.addView(button(act, "保存", v -> {
            folder.name = name.getText().toString();
            folder.smartSort = smartSort.isChecked();
            folder.packages.clear();
            folder.packages.addAll(picked);
            FlipFolderStore.saveWidgetFolder(act, folder);
            page.dismiss();
        }));
        page.show();
    }

    /** 全屏页面：标题 + 可滚动的纵向内容 body。 */
    private static Dialog newPage(Activity act, String title, LinearLayout body) {
        Dialog page = new Dialog(act, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(act, 16);
        body.setPadding(pad, pad, pad, pad);
        body.addView(text(act, title, 20));
        ScrollView scroll = new ScrollView(act);
        scroll.addView(body);
        page.setContentView(scroll);
        return page;
    }

    /** 1..3 的单选组；选中按钮的 id 即跨度。 */
    private static RadioGroup spanGroup(Context ctx, int span) {
        RadioGroup group = new RadioGroup(ctx);
        group.setOrientation(LinearLayout.HORIZONTAL);
        for (int n = 1; n <= 3; n++) {
            RadioButton b = new RadioButton(ctx);
            b.setId(n);
            b.setText(String.valueOf(n));
            group.addView(b);
        }
        group.check(FlipFolderStore.clampSpan(span));
        return group;
    }

    private static LinearLayout vertical(Context ctx) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private static TextView text(Context ctx, String s, int sp) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setPadding(0, dp(ctx, 8), 0, dp(ctx, 8));
        return t;
    }

    private static Button button(Context ctx, String s, View.OnClickListener click) {
        Button b = new Button(ctx);
        b.setText(s);
        b.setOnClickListener(click);
        return b;
    }

    private static int dp(Context ctx, float value) {
        return (int) (value * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}

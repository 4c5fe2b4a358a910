/*
 * Hooks the outer-screen home app so that its widget catalogue gains an extra entry tagged
 * flipextra_folder, and renders that entry as an app grid built from plain views. install arms
 * three groups of hooks. The catalogue hook appends a synthesized widget-info object and registers
 * a folder-change receiver. The compat hook replaces info and host-view creation for the folder
 * tag. The theme hook pushes light/dark changes to every live widget. Live controllers are tracked
 * weakly in a shared list, and both the receiver and the theme hook walk that list.
 */
package com.valvidex.flipextra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 外屏自定义 Widget 框架：向外屏 Widget 列表注入 typeTag = flipextra_folder 的 Widget，
 * 并在 FlipMaMlHostView 内渲染 5+4 应用文件夹网格（可点击启动、长按拖拽换位、2x2 玻璃浮层）。
 *
 * 所有 Hook 失败均吞异常，不影响库存 Widget。
 */
public final class FlipCustomWidgetHook {

    private static final String TAG = "FlipExtra/CustomWidget";

    private static final String CLS_WIDGET_BG_HELPER  = "com.miui.fliphome.widget.WidgetBgHelper";
    private static final String CLS_MAML_COMPAT        = "com.miui.fliphome.widget.ui.maml.FlipMaMlWidgetCompat";
    private static final String CLS_MAML_HOST          = "com.miui.fliphome.widget.ui.maml.FlipMaMlHostView";
    private static final String CLS_WIDGET_INFO        = "com.miui.fliphome.widget.FlipWidgetInfo";
    private static final String CLS_DEFAULT_CONFIG     = "com.miui.fliphome.widget.model.FlipWatchDefaultConfig";

    /** 2x2 浮层的 View id。 */
    private static final int OVERLAY_2X2_ID = 1597143090;

    /**
     * Set once a receiver has been registered; volatile so the unlocked fast-path check in
     * ensureReceiver sees a value written under the lock.
     */
    private static volatile boolean sReceiverRegistered = false;
    /** 已存活的 controller，用于文件夹变化/主题切换时刷新。 */
    private static final List<WeakReference<FolderWidgetController>> sActiveWidgets = new ArrayList<>();

    /**
     * Latest theme seen from the theme hook; new controllers copy it, and the hook compares
     * against it so unchanged themes cause no rebuild.
     */
    private static volatile boolean sLastDarkText = false;

    private FlipCustomWidgetHook() {}

    /**
     * The preference defaults to true, so the hooks are armed unless it is explicitly turned off;
     * each hook group catches its own failures, so one missing class does not stop the others.
     */
    public static void install(ClassLoader cl) {
        if (!XposedCompat.getBool("fliphome_custom_widgets", true)) {
            XposedCompat.log(TAG + ": disabled by pref");
            return;
        }
        hookDefaultConfig(cl);
        hookMamlCompat(cl);
        hookWidgetBgHelper(cl);
        XposedCompat.log(TAG + ": armed custom outer-screen widget framework (5+4 Folder Widget ready)");
    }

    /**
     * Double-checked registration: the outer test avoids locking on every call, and the inner test
     * stops two threads that both passed it from registering twice. A null context is skipped
     * without setting the flag, so a later call can still register.
     */
    private static void ensureReceiver(Context ctx) {
        if (sReceiverRegistered || ctx == null) return;
        synchronized (FlipCustomWidgetHook.class) {
            if (sReceiverRegistered) return;
            try {
                Context app = ctx.getApplicationContext();
                // The application context is preferred so the registration is not tied to the
                // lifetime of a short-lived context.
                Context reg = (app != null) ? app : ctx;
                IntentFilter filter = new IntentFilter("com.valvidex.flipextra.ACTION_FOLDERS_CHANGED");
                BroadcastReceiver r = new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent i) {
                        FlipFolderStore.updateCacheFromBroadcast(c, i);
                        // The cache is updated immediately, but refreshing the widgets is posted
                        // to the main looper so that all view changes run on the UI thread.
                        new Handler(Looper.getMainLooper()).post(FlipCustomWidgetHook::refreshAllActiveWidgets);
                    }
                };
                FlipFolderStore.registerFolderReceiver(reg, r, filter);
                // The flag is set only after registration succeeds; if it throws, the next call
                // tries again.
                sReceiverRegistered = true;
                Log.i(TAG, "registered ACTION_FOLDERS_CHANGED live receiver");
            } catch (Throwable t) {
                Log.w(TAG, "registerReceiver failed", t);
            }
        }
    }

    /**
     * Walks the weak list under its lock, drops entries whose controller was collected, and has
     * each surviving controller reload its folder and rebuild.
     */
    public static void refreshAllActiveWidgets() {
        synchronized (sActiveWidgets) {
            for (Iterator<WeakReference<FolderWidgetController>> it = sActiveWidgets.iterator(); it.hasNext();) {
                FolderWidgetController c = it.next().get();
                if (c == null) { it.remove(); continue; }
                c.refresh();
            }
        }
    }

    /**
     * The shared theme value is stored before the walk, so controllers created afterwards start
     * with the new colour even though they are not in this loop.
     */
    private static void applyTextColorToAll(boolean darkCoverText) {
        sLastDarkText = darkCoverText;
        synchronized (sActiveWidgets) {
            for (Iterator<WeakReference<FolderWidgetController>> it = sActiveWidgets.iterator(); it.hasNext();) {
                FolderWidgetController c = it.next().get();
                if (c == null) { it.remove(); continue; }
                c.applyThemeColor(darkCoverText);
            }
        }
    }

    // ---- WidgetBgHelper.refreshMamlParams afterHook：亮暗主题切换时刷 cover 字色 ----

    private static void hookWidgetBgHelper(final ClassLoader cl) {
        try {
            final Class<?> helper = cl.loadClass(CLS_WIDGET_BG_HELPER);
            XposedCompat.hookAllMethods(helper, "refreshMamlParams", new XposedCompat.SimpleCallback() {
                @Override public void after(XposedCompat.HookParam p) {
                    // Reads the theme from the third argument; calls with fewer arguments or a
                    // non-Integer there are ignored.
                    if (p.args == null || p.args.length < 3) return;
                    if (!(p.args[2] instanceof Integer)) return;
                    int theme = (Integer) p.args[2];
                    // Only the value 1 counts as dark; any other integer is treated as light.
                    boolean dark = (theme == 1);
                    if (dark != sLastDarkText) {
                        applyTextColorToAll(dark);
                    }
                }
            });
            XposedCompat.log(TAG + ": hooked WidgetBgHelper.refreshMamlParams for glass theme sync");
        } catch (Throwable t) {
            Log.w(TAG, "hook WidgetBgHelper failed", t);
        }
    }

    /**
     * Fallback when a hook has no Context argument; uses the platform's
     * ActivityThread.currentApplication via reflection and returns null on any failure.
     */
    private static Context getAppContext() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object app = at.getMethod("currentApplication").invoke(null);
            if (app instanceof Context) return (Context) app;
        } catch (Throwable ignored) {}
        return null;
    }

    // ---- FlipWatchDefaultConfig.loadAllWidget：在返回列表末尾追加 flipextra_folder 项 ----

    private static void hookDefaultConfig(final ClassLoader cl) {
        try {
            final Class<?> cfg = cl.loadClass(CLS_DEFAULT_CONFIG);
            // loadAllWidget 返回 Widget 清单，在其末尾追加一项
            XposedCompat.hookAllMethods(cfg, "loadAllWidget", new XposedCompat.SimpleCallback() {
                @Override public void after(XposedCompat.HookParam p) {
                    // The hook runs after the stock method and edits the returned list in place,
                    // so callers receive the list with the extra entry.
                    Object ret = p.getResult();
                    if (!(ret instanceof List)) return;
                    @SuppressWarnings("unchecked")
                    List<Object> list = (List<Object>) ret;
                    // 尝试 new 一个 FlipWidgetInfo 并填好，然后 add 到 list
                    Context ctx = null;
                    // The context comes from the first argument when it is a Context, otherwise
                    // from the running application; without one no entry can be built.
                    if (p.args.length > 0 && p.args[0] instanceof Context)
                        ctx = (Context) p.args[0];
                    if (ctx == null) ctx = getAppContext();
                    if (ctx == null) return;

                    // Registering here means folder changes are picked up as soon as the catalogue
                    // is first loaded, even before any folder widget is shown.
                    ensureReceiver(ctx);

                    // 记录注册情况（防重复）
                    for (Object item : list) {
                        // An entry counts as already present if either its type tag or its file
                        // name matches, so repeated loads of the same list never add a second
                        // copy.
                        Object typeTag = XposedCompat.getField(item, "mTypeTag");
                        Object fileName = XposedCompat.getField(item, "mFileName");
                        if ("flipextra_folder".equals(typeTag)
                                || "flipextra_folder".equals(fileName)) {
                            // 已注册，不再追加
                            return;
                        }
                    }

                    // 合成 FlipWidgetInfo 实例
                    Object info = createFolderWidgetInfo(cl, ctx);
                    if (info != null) {
                        // 添到末尾
                        setField(info, "mShowInSetPage", Integer.valueOf(list.size()));
                        list.add(info);
                        XposedCompat.log(TAG + ": injected flipextra_folder into loadAllWidget (total=" + list.size() + ")");
                    }
                }
            });

            // Gives the folder tag a fixed sort index of 100 in place of whatever the stock lookup
            // would return; all other tags keep the stock result.
            XposedCompat.hookAllMethods(cfg, "getIndexOfSortedTypes", new XposedCompat.SimpleCallback() {
                @Override public void after(XposedCompat.HookParam p) {
                    if (p.args.length > 0 && "flipextra_folder".equals(p.args[0])) {
                        p.setResult(Integer.valueOf(100)); // sort index
                    }
                }
            });

        } catch (Throwable t) {
            Log.w(TAG, "hookDefaultConfig failed", t);
        }
    }

    // ---- FlipMaMlWidgetCompat：在 createWidgetInfo / createMamlHostView 两处短路 ----

    private static void hookMamlCompat(final ClassLoader cl) {
        try {
            final Class<?> compat = cl.loadClass(CLS_MAML_COMPAT);

            // createWidgetInfo(String typeTag) 或 createWidgetInfo(Context, String typeTag)
            XposedCompat.hookAllMethods(compat, "createWidgetInfo", new XposedCompat.SimpleCallback() {
                // Accepts both a (String) form and a (Context, String) form; any other argument
                // shape leaves the stock call untouched.
                @Override public void before(XposedCompat.HookParam p) {
                    String typeTag = null;
                    Context ctx = null;
                    if (p.args == null || p.args.length == 0) return;
                    if (p.args.length == 1 && p.args[0] instanceof String) {
                        typeTag = (String) p.args[0];
                        ctx = getAppContext();
                    } else if (p.args.length >= 2 && p.args[0] instanceof Context && p.args[1] instanceof String) {
                        ctx = (Context) p.args[0];
                        typeTag = (String) p.args[1];
                    }
                    if (typeTag == null) return;
                    // The suffix match also catches tags carrying a prefix before
                    // flipextra_folder.
                    if ("flipextra_folder".equals(typeTag)
                            || typeTag.endsWith("flipextra_folder")) {
                        if (ctx == null) ctx = getAppContext();
                        if (ctx == null) return;
                        Object info = createFolderWidgetInfo(cl, ctx);
                        // Setting the result here supplies the synthesized info in place of the
                        // stock one; if creation fails, the stock path proceeds.
                        if (info != null) p.setResult(info);
                    }
                }
            });

            // createMamlHostView(Context context, FlipWidgetInfo item)
            XposedCompat.hookAllMethods(compat, "createMamlHostView", new XposedCompat.SimpleCallback() {
                @Override public void before(XposedCompat.HookParam p) {
                    if (p.args == null || p.args.length < 2) return;
                    // The host view needs a Context; when the first argument is not one, the
                    // running application is used instead.
                    Context ctx = (p.args[0] instanceof Context) ? (Context) p.args[0] : getAppContext();
                    Object item = p.args[1];
                    if (ctx == null || item == null) return;
                    Object typeTag = XposedCompat.getField(item, "mTypeTag");
                    Object fileName = XposedCompat.getField(item, "mFileName");
                    // Same tag-or-file-name test as the catalogue hook, so any info this class
                    // produced is recognised here.
                    if ("flipextra_folder".equals(typeTag) || "flipextra_folder".equals(fileName)) {
                        // Called again here because a host view can be created from saved widgets
                        // without the catalogue being loaded first.
                        ensureReceiver(ctx);
                        Object host = createFolderHostView(cl, ctx);
                        if (host != null) p.setResult(host);
                    }
                }
            });

        } catch (Throwable t) {
            Log.w(TAG, "hookMamlCompat failed", t);
        }
    }

    /**
     * 构造一个 FlipWidgetInfo 实例，并用反射填好各字段（单个字段失败也无所谓）。
     */
    private static Object createFolderWidgetInfo(ClassLoader cl, Context ctx) {
        try {
            Class<?> cls = cl.loadClass(CLS_WIDGET_INFO);
            Constructor<?> ctor = cls.getDeclaredConstructor(String.class);
            ctor.setAccessible(true);
            Object info = ctor.newInstance("flipextra_folder");

            String preview = FlipFolderStore.ensureWidgetPreviewPng(ctx);

            setField(info, "mTypeTag",               "flipextra_folder");
            setField(info, "mTitle",                 "常用文件夹");
            setField(info, "mCategory",              "日常");
            setField(info, "mAppPackageName",        "com.miui.fliphome");
            setField(info, "mResPath",               "");
            // 各主题预览图复用同一张
            setField(info, "mLightPreviewPath",      preview);
            setField(info, "mDarkPreviewPath",       preview);
            setField(info, "mZHCNLightPreviewPath",  preview);
            setField(info, "mZHCNDarkPreviewPath",   preview);
            setField(info, "mENUSLightPreviewPath",  preview);
            setField(info, "mENUSDarkPreviewPath",   preview);
            setField(info, "mShowInSetPage",         Integer.valueOf(1));
            setField(info, "mVersionCode",           Integer.valueOf(1));
            return info;
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": createFolderWidgetInfo failed: " + t);
            return null;
        }
    }

    /**
     * Tries getField first, which finds public fields including inherited ones. Then it tries
     * getDeclaredField, which finds fields of any visibility but only on the exact class. Any
     * failure in both steps is ignored, so a missing field or a type mismatch leaves the target
     * unchanged.
     */
    private static void setField(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (Throwable ignored) {
            try {
                Field f = target.getClass().getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
            } catch (Throwable ignored2) {}
        }
    }

    /**
     * 构造一个 FlipMaMlHostView 容器，塞进我们自己的 FolderWidgetController 渲染 5+4 应用网格。
     */
    private static View createFolderHostView(ClassLoader cl, Context ctx) {
        try {
            Class<?> hostCls = cl.loadClass(CLS_MAML_HOST);
            Constructor<?> ctor = hostCls.getDeclaredConstructor(Context.class, String.class);
            ctor.setAccessible(true);
            ViewGroup host = (ViewGroup) ctor.newInstance(ctx, null);

            FolderWidgetController ctrl = new FolderWidgetController(ctx, host);
            ctrl.refresh();

            synchronized (sActiveWidgets) {
                sActiveWidgets.add(new WeakReference<>(ctrl));
            }
            XposedCompat.log(TAG + ": created 5+4 native Folder Widget inside FlipMaMlHostView");
            return host;
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": createFolderHostView failed: " + t);
            return null;
        }
    }

    // ============= FolderWidgetController：文件夹 Widget 的渲染与交互 =============

    private static final class FolderWidgetController {
        private final Context mCtx;
        private final ViewGroup mHost;
        private final FrameLayout mRoot;
        private final LinearLayout mGridContainer;
        private FlipFolderStore.FolderItem mFolder;
        private int mLastW = 0;
        private int mLastH = 0;
        /**
         * Copies the shared theme value so a widget created after a theme change starts with the
         * current colours.
         */
        private boolean mDarkText = sLastDarkText;

        FolderWidgetController(Context ctx, ViewGroup host) {
            mCtx = ctx;
            mHost = host;

            mRoot = new FrameLayout(ctx);
            mRoot.setBackgroundColor(Color.TRANSPARENT);

            mGridContainer = new LinearLayout(ctx);
            mGridContainer.setOrientation(LinearLayout.VERTICAL);
            mGridContainer.setGravity(Gravity.CENTER);
            mGridContainer.setBackgroundColor(Color.TRANSPARENT);
            ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mRoot.addView(mGridContainer, lp);

            ViewGroup.LayoutParams hostLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            host.addView(mRoot, hostLp);

            mRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int ol, int ot, int or, int ob) {
                    int w = right - left, h = bottom - top;
                    // Zero sizes and unchanged sizes are ignored, so a rebuild that leaves the
                    // root's size the same does not set off another rebuild.
                    if (w <= 0 || h <= 0) return;
                    if (w == mLastW && h == mLastH) return;
                    mLastW = w; mLastH = h;
                    // Posted rather than run inline, so children are not replaced from inside the
                    // layout callback.
                    mRoot.post(FolderWidgetController.this::rebuildGrid);
                }
            });
        }

        /**
         * Reloads the folder from the store and closes any open overlay before redrawing, since
         * the overlay's cells index into the old package list.
         */
        void refresh() {
            mFolder = FlipFolderStore.loadWidgetFolder(mCtx);
            dismiss2x2Overlay();
            rebuildGrid();
        }

        /**
         * Rebuilds only when the value really changes, so repeated theme callbacks are cheap.
         */
        void applyThemeColor(boolean darkText) {
            if (mDarkText == darkText) return;
            mDarkText = darkText;
            rebuildGrid();
        }

        // ---- rebuildGrid ----
        private void rebuildGrid() {
            // Lazy load covers a rebuild posted by the layout listener before refresh has run.
            if (mFolder == null) mFolder = FlipFolderStore.loadWidgetFolder(mCtx);
            mGridContainer.removeAllViews();

            // Before the first layout the size falls back to 156x236 dp. At density 1 that gives
            // pad=max(10,13)=13, vPad=max(10,15)=15 and gap=max(6,9)=9. The widths follow as
            // avail=156-26-9=121 and availH=236-30-18=188, so iconSize=max(36,min(60,62))=60.
            final int rootW = mLastW > 0 ? mLastW : dp(156);
            final int rootH = mLastH > 0 ? mLastH : dp(236);

            final int pad = Math.max(dp(10), Math.round(rootW * 0.085f));
            final int vPad = Math.max(dp(10), Math.round(rootH * 0.065f));
            final int gap = Math.max(dp(6), Math.round(rootW * 0.055f));
            final int avail = rootW - pad * 2 - gap;
            final int availH = rootH - vPad * 2 - gap * 2;
            // One size for both axes keeps the cells square; the 36 dp floor can make the grid
            // overflow very small roots.
            final int iconSize = Math.max(dp(36), Math.min(avail / 2, availH / 3));

            mGridContainer.setPadding(pad, vPad, pad, vPad);

            final List<String> pkgs = mFolder.packages;
            // At most 9 packages are shown: cells 0..4 each hold one app, and the sixth cell holds
            // up to four more.
            final int shown = Math.min(pkgs.size(), 9);

            for (int row = 0; row < 3; row++) {
                LinearLayout rowLayout = new LinearLayout(mCtx);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (row > 0) rLp.topMargin = gap;
                rowLayout.setLayoutParams(rLp);

                for (int col = 0; col < 2; col++) {
                    int idx = row * 2 + col;
                    View cell;
                    // Empty slots below index 5 still get a blank cell, and a blank View replaces
                    // the cluster when there are 5 or fewer apps, so the 3x2 shape never changes.
                    if (idx < 5) {
                        String pkg = (idx < shown) ? pkgs.get(idx) : null;
                        cell = buildDirectIconCell(pkg, idx, iconSize);
                    } else if (shown > 5) {
                        // The cluster receives packages 5..shown-1; with 7 apps that is indices 5
                        // and 6, and its other two slots stay blank.
                        cell = buildMiniClusterCell(pkgs.subList(5, shown), iconSize);
                    } else {
                        cell = new View(mCtx);
                    }
                    LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(iconSize, iconSize);
                    if (col > 0) cLp.leftMargin = gap;
                    rowLayout.addView(cell, cLp);
                }
                mGridContainer.addView(rowLayout);
            }
        }

        private View buildDirectIconCell(String pkg, int globalIdx, int iconSize) {
            FrameLayout cell = new FrameLayout(mCtx);
            // A null package gives an empty frame with no click or drag handling.
            if (pkg == null) return cell;

            ImageView iv = createRoundedIconView(pkg, iconSize);
            FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER);
            cell.addView(iv, ilp);

            cell.setOnClickListener(v -> {
                FlipFolderStore.launchApp(mCtx, pkg);
                // Launch happens first; if the store reports that the smart-launch record
                // reordered the folder, the grid is redrawn on the next frame.
                boolean changed = FlipFolderStore.recordSmartLaunch(mCtx, mFolder, true, pkg);
                if (changed) mRoot.post(this::rebuildGrid);
            });
            // Direct cells use their grid index as the package index, so drag targets map straight
            // onto list positions.
            attachSwapDragListener(cell, globalIdx, false);
            return cell;
        }

        /**
         * Draws up to four small icons in a 2x2 block on a rounded tinted background. For a 60 px
         * cell, cpad=max(4,7)=7 and cgap=max(2,4)=4. The icon size is then
         * miniIcon=max(12,(60-14-4)/2)=21. Tapping the block opens the large overlay instead of
         * launching an app.
         */
        private View buildMiniClusterCell(List<String> pkgs, int cellSize) {
            LinearLayout cluster = new LinearLayout(mCtx);
            cluster.setOrientation(LinearLayout.VERTICAL);
            cluster.setGravity(Gravity.CENTER);
            final int cpad = Math.max(dp(4), Math.round(cellSize * 0.11f));
            final int cgap = Math.max(dp(2), Math.round(cellSize * 0.07f));
            final int miniIcon = Math.max(dp(12), (cellSize - cpad * 2 - cgap) / 2);
            cluster.setPadding(cpad, cpad, cpad, cpad);

            GradientDrawable clusterBg = new GradientDrawable();
            clusterBg.setCornerRadius(cellSize * 0.24f);
            clusterBg.setColor(mDarkText ? 0x1A000000 : 0x2AFFFFFF);
            cluster.setBackground(clusterBg);

            for (int r = 0; r < 2; r++) {
                LinearLayout cr = new LinearLayout(mCtx);
                cr.setOrientation(LinearLayout.HORIZONTAL);
                cr.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams crLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (r > 0) crLp.topMargin = cgap;
                cr.setLayoutParams(crLp);
                for (int c = 0; c < 2; c++) {
                    int ci = r * 2 + c;
                    View mini = ci < pkgs.size() ? createRoundedIconView(pkgs.get(ci), miniIcon) : new View(mCtx);
                    LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(miniIcon, miniIcon);
                    if (c > 0) mlp.leftMargin = cgap;
                    cr.addView(mini, mlp);
                }
                cluster.addView(cr);
            }
            cluster.setOnClickListener(v -> show2x2GlassOverlay());
            return cluster;
        }

        /**
         * Any existing overlay is dismissed first so two are never stacked; nothing opens with 5
         * or fewer apps, since the overlay only shows indices 5..8.
         */
        private void show2x2GlassOverlay() {
            dismiss2x2Overlay();
            if (mFolder == null) return;
            List<String> pkgs = mFolder.packages;
            int total = Math.min(pkgs.size(), 9);
            if (total <= 5) return;

            // A copy is taken so later edits to the folder list do not change what this overlay's
            // cells refer to.
            List<String> rest = new ArrayList<>(pkgs.subList(5, total));

            FrameLayout backdrop = new FrameLayout(mCtx);
            backdrop.setId(OVERLAY_2X2_ID);
            // The clickable full-size backdrop absorbs taps outside the panel and closes the
            // overlay; the panel is also clickable so taps on it stay with the panel.
            backdrop.setClickable(true);
            backdrop.setBackgroundColor(Color.TRANSPARENT);
            backdrop.setOnClickListener(v -> dismiss2x2Overlay());

            int rootW = mLastW > 0 ? mLastW : mRoot.getWidth();
            int rootH = mLastH > 0 ? mLastH : mRoot.getHeight();
            // The square panel fits inside the root with some margin. For a 156x236 root,
            // panelSize=max(120,min(148,212))=148, pad=15 and gap=12. That leaves
            // avail=148-30-12=106, so iconSize=53.
            int panelSize = Math.max(dp(120), Math.min(rootW - dp(8), rootH - dp(24)));

            int pad = Math.max(dp(10), Math.round(panelSize * 0.10f));
            int gap = Math.max(dp(8), Math.round(panelSize * 0.08f));
            int avail = panelSize - pad * 2 - gap;
            int iconSize = Math.max(dp(36), avail / 2);

            LinearLayout panel = new LinearLayout(mCtx);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setGravity(Gravity.CENTER);
            panel.setPadding(pad, pad, pad, pad);
            panel.setClickable(true);

            float radius = panelSize * 0.18f;
            // The shared glass style is tried first; the hand-drawn rounded background is used
            // only when it reports failure.
            boolean glassApplied = WidgetGlassHook.applyNativeGlassToCard(panel, mDarkText, radius);
            if (!glassApplied) {
                // The preference is clamped to 0..52, so alpha stays within 184..236; the default
                // 15 gives 199.
                int alpha = 184 + Math.max(0, Math.min(52, XposedCompat.getInt("fliphome_widget_glass_alpha", 15)));
                int panelColor = mDarkText ? Color.argb(alpha, 246, 248, 252) : Color.argb(alpha, 34, 36, 42);
                int strokeColor = mDarkText ? 0x33000000 : 0x40FFFFFF;
                GradientDrawable panelBg = new GradientDrawable();
                panelBg.setCornerRadius(radius);
                panelBg.setColor(panelColor);
                panelBg.setStroke(dp(1), strokeColor);
                panel.setBackground(panelBg);
            }
            panel.setElevation(dp(8));

            for (int r = 0; r < 2; r++) {
                LinearLayout rowLayout = new LinearLayout(mCtx);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (r > 0) rLp.topMargin = gap;
                rowLayout.setLayoutParams(rLp);

                for (int c = 0; c < 2; c++) {
                    int gi = r * 2 + c;
                    FrameLayout cell = new FrameLayout(mCtx);
                    if (gi < rest.size()) {
                        String pkg = rest.get(gi);
                        ImageView iv = createRoundedIconView(pkg, iconSize);
                        cell.addView(iv, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
                        cell.setOnClickListener(v -> {
                            // The overlay closes before the launch, and a folder reordered by the
                            // smart-launch record is redrawn as for direct cells.
                            dismiss2x2Overlay();
                            FlipFolderStore.launchApp(mCtx, pkg);
                            boolean changed = FlipFolderStore.recordSmartLaunch(mCtx, mFolder, true, pkg);
                            if (changed) mRoot.post(this::rebuildGrid);
                        });
                        // Overlay cells map to list indices 5..8, so a drag here moves items
                        // within the overflow part of the folder.
                        attachSwapDragListener(cell, gi + 5, true);
                    }
                    LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(iconSize, iconSize);
                    if (c > 0) cLp.leftMargin = gap;
                    rowLayout.addView(cell, cLp);
                }
                panel.addView(rowLayout);
            }

            backdrop.addView(panel, new FrameLayout.LayoutParams(panelSize, panelSize, Gravity.CENTER));
            mRoot.addView(backdrop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Starts transparent and shrunken, then fades the backdrop in over 150 ms while the
            // panel scales up with a slight overshoot.
            backdrop.setAlpha(0f);
            panel.setScaleX(0.72f);
            panel.setScaleY(0.72f);
            backdrop.animate().alpha(1f).setDuration(150).start();
            panel.animate().scaleX(1f).scaleY(1f).setDuration(220).setInterpolator(new OvershootInterpolator(1.05f)).start();
        }

        /**
         * Looks the overlay up by its fixed id and fades it out over 120 ms, removing it from the
         * root only when the fade ends; with no overlay open it does nothing.
         */
        private void dismiss2x2Overlay() {
            View overlay = mRoot.findViewById(OVERLAY_2X2_ID);
            if (overlay == null) return;
            overlay.animate().alpha(0f).setDuration(120).setInterpolator(new DecelerateInterpolator())
                   .withEndAction(() -> mRoot.removeView(overlay)).start();
        }

        /**
         * Long press arms dragging; after that, moves translate the cell with the finger, and on
         * release a drag longer than 24 dp in either axis moves the package one step in the main
         * direction. The one-element arrays let both lambdas share the start point and the armed
         * flag.
         */
        private void attachSwapDragListener(View cell, int globalIdx, boolean fromOverlay) {
            float[] startXY = new float[2];
            boolean[] consumed = new boolean[1];

            cell.setOnLongClickListener(v -> {
                consumed[0] = true;
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                v.animate().scaleX(1.12f).scaleY(1.12f).setDuration(100).start();
                // Stops parents from taking over the gesture once dragging has begun.
                if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            });

            cell.setOnTouchListener((v, ev) -> {
                int action = ev.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    startXY[0] = ev.getRawX(); startXY[1] = ev.getRawY();
                    consumed[0] = false;
                    // Returning false on down lets the view's own click and long-click detection
                    // run; the armed flag is reset so a previous gesture cannot leak into this
                    // one.
                    return false;
                }
                // Until a long press has armed the drag, every event goes to the normal handling,
                // so plain taps still click.
                if (!consumed[0]) return false;

                if (action == MotionEvent.ACTION_MOVE) {
                    float dx = ev.getRawX() - startXY[0];
                    float dy = ev.getRawY() - startXY[1];
                    v.setTranslationX(dx);
                    v.setTranslationY(dy);
                    return true;
                }

                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    consumed[0] = false;
                    float dx = ev.getRawX() - startXY[0];
                    float dy = ev.getRawY() - startXY[1];
                    // The cell always springs back to its place and size; any reorder is shown by
                    // rebuilding, not by leaving the view moved.
                    v.animate().translationX(0).translationY(0).scaleX(1f).scaleY(1f).setDuration(120).start();

                    final int threshold = dp(24);
                    if (Math.abs(dx) > threshold || Math.abs(dy) > threshold) {
                        // Only the dominant axis counts, with ties going to horizontal: dx=30 dp
                        // and dy=-10 dp gives dirX=1 and dirY=0.
                        int dirX = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 1 : -1) : 0;
                        int dirY = Math.abs(dy) > Math.abs(dx) ? (dy > 0 ? 1 : -1) : 0;
                        int targetIdx = computeTargetIndex(globalIdx, dirX, dirY, fromOverlay);
                        if (mFolder != null && targetIdx >= 0 && targetIdx < mFolder.packages.size() && targetIdx != globalIdx) {
                            // Remove-then-insert shifts the items in between. Dragging index 0
                            // down targets 2, so [A,B,C,D] becomes [B,C,A,D]. The change is saved
                            // and redrawn, and the overlay reopens when the drag started there.
                            String moved = mFolder.packages.remove(globalIdx);
                            mFolder.packages.add(targetIdx, moved);
                            FlipFolderStore.saveWidgetFolder(mCtx, mFolder);
                            rebuildGrid();
                            if (fromOverlay) show2x2GlassOverlay();
                        }
                    }
                    return true;
                }
                return false;
            });
        }

        /**
         * Moves one row or column from the source and clamps to the grid. The overlay uses a 2x2
         * block offset by 5: index 6 moved left gives 5. The main grid is 3x2 but only indices
         * 0..4 hold single apps, so 5 is clamped to 4. Index 3 moved down gives 5 and then 4,
         * while index 4 moved right gives 4 itself, which the caller treats as no move.
         */
        private int computeTargetIndex(int globalIdx, int dirX, int dirY, boolean fromOverlay) {
            if (fromOverlay) {
                int localIdx = globalIdx - 5;
                int row = Math.max(0, Math.min(1, localIdx / 2 + dirY));
                int col = Math.max(0, Math.min(1, localIdx % 2 + dirX));
                return 5 + row * 2 + col;
            }
            int row = Math.max(0, Math.min(2, globalIdx / 2 + dirY));
            int col = Math.max(0, Math.min(1, globalIdx % 2 + dirX));
            int target = row * 2 + col;
            if (target >= 5) target = 4;
            return target;
        }

        private ImageView createRoundedIconView(String pkg, int size) {
            ImageView iv = new ImageView(mCtx);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Drawable d = FlipFolderStore.loadAppIcon(mCtx, pkg);
            if (d != null) iv.setImageDrawable(d);
            // Corner radius is 24% of the requested size, matching the cluster background; the
            // outline uses the view's actual bounds, so it follows any resize.
            final float radius = size * 0.24f;
            iv.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) { o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius); }
            });
            iv.setClipToOutline(true);
            return iv;
        }

        private int dp(float v) {
            // Converts dp to pixels with this context's display metrics and rounds to the nearest
            // pixel.
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, mCtx.getResources().getDisplayMetrics()));
        }
    }
}

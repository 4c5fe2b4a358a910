/*
 * Adds this module's settings to a host settings screen by rewriting the host's static setting
 * lists through reflection, and serves the text for the added rows. onMainActivityCreate first
 * wraps the activity's Resources so that getString and getText look up STRINGS before the host
 * table, then runs injectIntoCb once per process. injectIntoCb appends and removes switches,
 * removes gallery entries, adds two title-matched virtual entries and a contacts entry. Menu hooks
 * then use checkVirtualMenu, tryRenderVirtualMenuRow and tryHandleVirtualMenuClick to recognise,
 * draw and open those entries. ensureDefaults seeds missing preference values, and
 * filterScopePackages drops package names that are not installed.
 */
package com.valvidex.flipextra;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.elvaza.mixflipmod.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * fliphome 设置页的扩展注入：
 *
 * 在目标进程 (cb 维护的设置项集合) 中：
 *   - 向各分组追加本模块的开关与玻璃透明度选择项，移除已废弃的开关
 *   - 摘除图库推荐 (com.miui.gallery) 相关条目
 *   - 新增「外屏桌面文件夹」「外屏小部件文件夹」两个虚拟入口，以及拨号盘 (com.android.contacts) 入口
 * 注入项的文案通过包装 Activity 的 Resources 由 STRINGS 表提供。
 */
public final class ExtraPrefsUI {

    private static final String TAG = "FlipExtra/PrefsUI";

    /**
     * Preference keys for the injected switches; each one also appears in DEFAULT_TRUE_KEYS, so it
     * starts as true until the user changes it.
     */
    public static final String KEY_STATUS_DOUBLE_TAP = "sysui_outer_double_tap_lock";
    public static final String KEY_WETYPE_OUTER_FIT = "wetype_outer_fit_401";
    public static final String KEY_WETYPE_ROT180_FULL = "wetype_rot180_full";
    public static final String KEY_FLIPHOME_WIDGET_GLASS = "fliphome_widget_glass";
    public static final String KEY_FLIPHOME_WIDGET_COLOR_FILL = "fliphome_widget_color_fill";
    public static final String KEY_DIALER_OUTER_FIT = "dialer_outer_fit";
    public static final String KEY_HIDE_OUTER_ANTIMISTAKE = "hide_outer_antimistake_bar";
    public static final String KEY_NETEASE_OUTER_TOP_FIX = "netease_outer_top_fix";
    public static final String KEY_OUTER_XIAOAI_STANDBY = "outer_xiaoai_standby";
    public static final String KEY_HYPER_VIEW_SCALE_FIX = "sysui_hyper_view_scale_rot180_fix";
    public static final String KEY_OUTER_SHELL_LETTERBOX_FIX = "sysui_outer_shell_letterbox_fix";
    public static final String KEY_FLIPHOME_CUSTOM_WIDGETS = "fliphome_custom_widgets";
    public static final String KEY_FLIPHOME_DESKTOP_FOLDERS = "fliphome_desktop_folders";
    // 玻璃透明度百分比，默认 15
    public static final String KEY_FLIPHOME_WIDGET_GLASS_ALPHA = "fliphome_widget_glass_alpha";
    // 虚拟入口的标题（同时作为 bb.a 的识别值）
    public static final String VIRTUAL_PKG_DESKTOP_FOLDER = "外屏桌面文件夹";

    /**
     * Titles are compared with equals() against the a field of an entry, so this text must stay
     * identical everywhere it is used or the entry stops being recognised.
     */
    public static final String VIRTUAL_PKG_WIDGET_FOLDER = "外屏小部件文件夹";

    /**
     * Held weakly so that this class never keeps a destroyed activity alive; readers must
     * null-check both the reference and get().
     */
    private static volatile WeakReference<Activity> sMainActRef;
    /**
     * Used by filterScopePackages to reach PackageManager; it is null until onMainActivityCreate
     * runs, and the activity itself serves as a fallback.
     */
    private static volatile Context sAppContext;
    /**
     * Stays null until ensureDefaults receives non-null prefs; later non-null calls replace it.
     */
    private static volatile SharedPreferences sRemotePrefs;

    /**
     * Returns null before the first ensureDefaults call with non-null prefs.
     */
    public static SharedPreferences getRemotePrefs() { return sRemotePrefs; }

    // 虚拟文件夹入口的矢量图标缓存
    private static volatile Object sWidgetFolderVector;
    /**
     * Built lazily by the getOrCreate methods; it stays null while the build fails, so the next
     * call tries again.
     */
    private static volatile Object sDesktopFolderVector;

    // 注入的字符串 id，文案由 STRINGS 经包装后的 Resources 提供
    private static final int ID_STATUS_LOCK_TITLE = 0x7f990001;
    /**
     * Each ID_ constant is only a key into STRINGS; an id with no STRINGS entry falls through to
     * the wrapped host Resources.
     */
    private static final int ID_STATUS_LOCK_SUMMARY = 0x7f990002;
    private static final int ID_WETYPE_TITLE = 0x7f990003;
    private static final int ID_WETYPE_SUMMARY = 0x7f990004;
    private static final int ID_WETYPE_ROT180_TITLE = 0x7f990007;
    private static final int ID_WETYPE_ROT180_SUM = 0x7f990008;
    private static final int ID_WIDGET_GLASS_TITLE = 0x7f990009;
    private static final int ID_WIDGET_GLASS_SUM = 0x7f99000a;
    private static final int ID_WIDGET_COLOR_FILL_TITLE = 0x7f99000f;
    private static final int ID_WIDGET_COLOR_FILL_SUM = 0x7f990010;
    private static final int ID_WIDGET_GLASS_ALPHA_TITLE = 0x7f990011;
    private static final int ID_DIALER_TITLE = 0x7f990005;
    private static final int ID_DIALER_SUMMARY = 0x7f990006;
    private static final int ID_HIDE_ANTIMISTAKE_TITLE = 0x7f99000b;
    private static final int ID_HIDE_ANTIMISTAKE_SUM = 0x7f99000c;
    private static final int ID_NETEASE_TOP_TITLE = 0x7f99000d;
    private static final int ID_NETEASE_TOP_SUM = 0x7f99000e;
    private static final int ID_XIAOAI_STANDBY_TITLE = 0x7f990019;
    private static final int ID_XIAOAI_STANDBY_SUM = 0x7f99001a;
    private static final int ID_HYPER_VIEW_SCALE_TITLE = 0x7f99001b;
    private static final int ID_HYPER_VIEW_SCALE_SUM = 0x7f99001c;
    private static final int ID_SHELL_LETTERBOX_TITLE = 0x7f99001d;
    private static final int ID_SHELL_LETTERBOX_SUM = 0x7f99001e;
    private static final int ID_CUSTOM_WIDGETS_TITLE = 0x7f99001f;
    private static final int ID_CUSTOM_WIDGETS_SUM = 0x7f990020;
    private static final int ID_DESKTOP_FOLDERS_TITLE = 0x7f990021;
    private static final int ID_DESKTOP_FOLDERS_SUM = 0x7f990022;
    /**
     * Option-label ids, paired by array position with the percentages 5..85 in
     * buildGlassAlphaSelect.
     */
    private static final int ID_GLASS_ALPHA_5 = 0x7f990012;
    private static final int ID_GLASS_ALPHA_15 = 0x7f990013;
    private static final int ID_GLASS_ALPHA_25 = 0x7f990014;
    private static final int ID_GLASS_ALPHA_35 = 0x7f990015;
    private static final int ID_GLASS_ALPHA_50 = 0x7f990016;
    private static final int ID_GLASS_ALPHA_70 = 0x7f990017;
    private static final int ID_GLASS_ALPHA_85 = 0x7f990018;

    /**
     * Read by ExtraResources on every string lookup and filled once in the static block; nothing
     * writes to it afterwards.
     */
    private static final Map<Integer, String> STRINGS = new HashMap<>();
    static {
        // Title and summary pairs, keyed by the ids passed to the k21 and j21 constructors in
        // injectIntoCb and buildGlassAlphaSelect.
        STRINGS.put(ID_STATUS_LOCK_TITLE, "外屏状态栏双击锁屏");
        STRINGS.put(ID_STATUS_LOCK_SUMMARY, "双击外屏顶部状态栏息屏（由扩展模块接管）");
        STRINGS.put(ID_WETYPE_TITLE, "微信输入法 4.0.1+ 外屏避让");
        STRINGS.put(ID_WETYPE_SUMMARY, "兼容外屏比例模式，自动收拢至 810px 安全区避让镜头");
        STRINGS.put(ID_WETYPE_ROT180_TITLE, "微信输入法倒置（摄像头朝上）全宽");
        STRINGS.put(ID_WETYPE_ROT180_SUM, "外屏倒置持握时放开 1208px 底部全宽输入体验");
        STRINGS.put(ID_WIDGET_GLASS_TITLE, "外屏小部件常态柔光玻璃");
        STRINGS.put(ID_WIDGET_GLASS_SUM, "桌面及打开应用侧边常驻小部件保持透明柔光玻璃质感");
        STRINGS.put(ID_DIALER_TITLE, "外屏拨号盘布局对齐内屏");
        STRINGS.put(ID_DIALER_SUMMARY, "居中铺满 12 键网格并自动避让顶部通话标题栏");
        STRINGS.put(ID_HIDE_ANTIMISTAKE_TITLE, "外屏真全屏（隐藏底部灰白防误触条）");
        STRINGS.put(ID_HIDE_ANTIMISTAKE_SUM, "隐藏外屏底部 32px 系统防误触遮罩，消除应用与输入法底部留边（更新后需重启）");
        STRINGS.put(ID_NETEASE_TOP_TITLE, "网易云外屏界面下移修正");
        STRINGS.put(ID_NETEASE_TOP_SUM, "阻止外屏焦点触发窗口异常向下滚动，消除顶部黑边、双重留白及底部导航栏被顶出屏幕");
        STRINGS.put(ID_WIDGET_COLOR_FILL_TITLE, "未补色应用侧边智能补色");
        STRINGS.put(ID_WIDGET_COLOR_FILL_SUM, "针对 LSPosed 等透明导航栏应用未补白边的情况，自动抬高小部件浅色磨砂托底保证文字清晰");
        STRINGS.put(ID_WIDGET_GLASS_ALPHA_TITLE, "玻璃通透度调节");

        // 玻璃透明度
        STRINGS.put(ID_GLASS_ALPHA_5, "5% 极清透明");
        STRINGS.put(ID_GLASS_ALPHA_15, "15% 轻透玻璃（推荐）");
        STRINGS.put(ID_GLASS_ALPHA_25, "25% 柔和微磨砂");
        STRINGS.put(ID_GLASS_ALPHA_35, "35% 清晰磨砂白");
        STRINGS.put(ID_GLASS_ALPHA_50, "50% 浓雾磨砂");
        STRINGS.put(ID_GLASS_ALPHA_70, "70% 高对比浅白");
        STRINGS.put(ID_GLASS_ALPHA_85, "85% 近似纯白");

        STRINGS.put(ID_XIAOAI_STANDBY_TITLE, "合盖外屏唤醒小爱直达陪伴模式");
        STRINGS.put(ID_XIAOAI_STANDBY_SUM, "合盖态长按电源键等快捷方式唤醒超级小爱时，直接进入 Standby 实时语音陪伴（更新后需重启）");
        STRINGS.put(ID_HYPER_VIEW_SCALE_TITLE, "外屏倒置应用卡片动画修正");
        STRINGS.put(ID_HYPER_VIEW_SCALE_SUM, "修复摄像头朝上时小红书、B 站等「哪里点开哪里返回」动画错位偏移（无需额外勾选第三方应用）");
        STRINGS.put(ID_SHELL_LETTERBOX_TITLE, "外屏侧边补色防黑屏闪白");
        STRINGS.put(ID_SHELL_LETTERBOX_SUM, "阻止 WMShell 在外屏误叠加纯黑 ShellLetterbox 盖住原厂补色，修复激活输入法/弹窗时小部件闪白屏与侧边变黑");

        // 自定义外屏小部件
        STRINGS.put(ID_CUSTOM_WIDGETS_TITLE, "外屏自定义小部件（文件夹等）");
        STRINGS.put(ID_CUSTOM_WIDGETS_SUM, "在外屏小部件设置中新增仿内屏大文件夹卡片（与系统音乐/日历小部件同款柔光玻璃质感）");
        STRINGS.put(ID_DESKTOP_FOLDERS_TITLE, "外屏桌面文件夹（3 列布局）");
        STRINGS.put(ID_DESKTOP_FOLDERS_SUM, "在外屏横向 3 图标桌面中支持文件夹折叠与仿内屏 3 列毛玻璃展开弹层");

        // 覆盖宿主已有字符串 id 的文案
        STRINGS.put(R.string.app_header, "MixFlipMod 派生版：外屏布局、输入法与音乐适配\n由sampledev修改定制os4相关内容");
    }

    /**
     * Every key listed here is written as true by ensureDefaults when it is absent, so a new
     * switch added here starts enabled without overriding a stored false.
     */
    private static final String[] DEFAULT_TRUE_KEYS = new String[]{
        KEY_STATUS_DOUBLE_TAP,
        KEY_WETYPE_OUTER_FIT,
        KEY_WETYPE_ROT180_FULL,
        KEY_FLIPHOME_WIDGET_GLASS,
        KEY_FLIPHOME_WIDGET_COLOR_FILL,
        KEY_DIALER_OUTER_FIT,
        KEY_HIDE_OUTER_ANTIMISTAKE,
        KEY_NETEASE_OUTER_TOP_FIX,
        KEY_OUTER_XIAOAI_STANDBY,
        KEY_HYPER_VIEW_SCALE_FIX,
        KEY_OUTER_SHELL_LETTERBOX_FIX,
        KEY_FLIPHOME_CUSTOM_WIDGETS,
        KEY_FLIPHOME_DESKTOP_FOLDERS,
    };

    /**
     * Set only at the very end of injectIntoCb, so an exception part-way through leaves it false
     * and a later activity creation runs the injection again.
     */
    private static volatile boolean sInjected = false;
    /**
     * Set before the preferences are written, so the defaults pass runs at most once per process
     * even if it throws.
     */
    private static volatile boolean sDefaultsChecked = false;

    private ExtraPrefsUI() {}

    /**
     * Entry point run at activity creation; a null activity is ignored.
     */
    public static void onMainActivityCreate(Activity act) {
        if (act == null) return;
        // Refreshed on every call, so the click handler always targets the most recently created
        // activity.
        sMainActRef = new WeakReference<>(act);
        try { sAppContext = act.getApplicationContext(); } catch (Throwable ignored) {}
        // 包裹当前 Activity 的 mResources，仅覆盖 STRINGS 表内的字串查询结果
        try {
            // Runs before injection so that the injected title and summary ids already resolve
            // when the lists are first rendered; its failure is logged and does not stop the
            // injection.
            wrapActivityResources(act);
        } catch (Throwable t) {
            Log.w(TAG, "wrapActivityResources failed", t);
        }
        try {
            // Uses the activity's class loader because every host class is loaded by name from it.
            injectIntoCb(act.getClassLoader());
        } catch (Throwable t) {
            Log.w(TAG, "injectIntoCb failed", t);
        }
    }

    /**
     * 识别虚拟 entry：是虚拟文件夹入口返回 true，否则返回 null 让原逻辑继续。
     */
    public static Boolean checkVirtualMenu(Object menuSwitch) {
        // Returns TRUE for a virtual entry and null otherwise, never FALSE, so a caller can treat
        // null as "continue with the original logic".
        if (menuSwitch == null) return null;
        try {
            // The class name is compared exactly, so a subclass or any other entry type falls
            // through to null.
            if ("bb".equals(menuSwitch.getClass().getName())) {
                Field titleField = menuSwitch.getClass().getDeclaredField("a");
                titleField.setAccessible(true);
                Object title = titleField.get(menuSwitch);  // a = title String
                if (VIRTUAL_PKG_DESKTOP_FOLDER.equals(title) || VIRTUAL_PKG_WIDGET_FOLDER.equals(title)) {
                    return true;
                }
            }
        } catch (Throwable t) {
            // ignore — 不影响原 list 流
        }
        // Reflection failures also end here, so a lookup error never disturbs the original list.
        return null;
    }

    /**
     * 处理虚拟 entry 的点击：在 UI 线程打开对应的文件夹管理页。
     *
     * @param menuSwitch item 点击参数
     * @return gs1.a；若不是虚拟 entry 返回 null 让原逻辑继续
     */
    public static Object tryHandleVirtualMenuClick(Object menuSwitch) {
        // Every early return of null passes the click back to the original handling.
        if (menuSwitch == null) return null;
        try {
            // Only objects with a public int field d equal to 13 are inspected further; for
            // example, d = 12 returns null right away.
            Field subtypeField = menuSwitch.getClass().getField("d");
            int subtype = subtypeField.getInt(menuSwitch);
            if (subtype != 13) return null;
            Field dataField = menuSwitch.getClass().getField("e");
            Object wrap = dataField.get(menuSwitch);
            // The title is reached through two steps, the public field e and then its public field
            // a, and a null at either step means this is not a virtual entry.
            if (wrap == null) return null;
            Field inner = wrap.getClass().getField("a");
            Object entry = inner.get(wrap);
            if (entry == null) return null;
            Field titleField = entry.getClass().getDeclaredField("a");
            titleField.setAccessible(true);
            Object title = titleField.get(entry);
            // At most one of these flags is true, since the two titles differ.
            final boolean desktopFolderClicked = VIRTUAL_PKG_DESKTOP_FOLDER.equals(title);
            final boolean widgetFolderClicked = VIRTUAL_PKG_WIDGET_FOLDER.equals(title);
            if (!desktopFolderClicked && !widgetFolderClicked) return null;
            // 我们的虚拟 entry —— 必须返回非 null 阻止 fliphome 继续处理
            final WeakReference<Activity> actRef = sMainActRef;
            if (actRef != null) {
                Activity act = actRef.get();
                if (act != null && !act.isFinishing()) {
                    act.runOnUiThread(() -> {
                        if (widgetFolderClicked) {
                            FlipFolderManagerUI.openWidgetFolderPage(act);
                        } else {
                            FlipFolderManagerUI.openDesktopFoldersPage(act);
                        }
                    });
                }
            }
            // gs1 is loaded through the menu object's own class loader, and its static field a is
            // returned as the click result; any reflection failure returns null instead.
            Class<?> gs1Cls = menuSwitch.getClass().getClassLoader().loadClass("gs1");
            Field pageNone = gs1Cls.getField("a");
            return pageNone.get(null);
        } catch (Throwable t) {
            Log.w(TAG, "tryHandleVirtualMenuClick failed", t);
            return null;
        }
    }

    /**
     * Returns false for titles other than the two virtual ones and on any failure, so the caller
     * can fall back to its normal row rendering. A null host throws inside the try block and also
     * yields false.
     */
    public static boolean tryRenderVirtualMenuRow(String title, Object callback, Object host, int pageId) {
        final boolean desktopFolderRow = VIRTUAL_PKG_DESKTOP_FOLDER.equals(title);
        final boolean widgetFolderRow = VIRTUAL_PKG_WIDGET_FOLDER.equals(title);
        if (!desktopFolderRow && !widgetFolderRow) return false;
        try {
            // The host's class loader resolves mc0, w80, n40 and u50 by name.
            ClassLoader cl = host.getClass().getClassLoader();
            Object vector = desktopFolderRow
                    ? getOrCreateDesktopFolderVector(cl)
                    : getOrCreateWidgetFolderVector(cl);
            // A failed icon build makes the row fall back to the caller instead of being drawn
            // without an icon.
            if (vector == null) return false;
            String summary = desktopFolderRow
                    ? "自定义外屏 3 列桌面文件夹（1×1 ~ 3×3 全尺寸）"
                    : "自定义外屏 5+4 柔光玻璃文件夹小部件";
            Class<?> mc0 = cl.loadClass("mc0");
            Class<?> w80 = cl.loadClass("w80");
            Class<?> n40 = cl.loadClass("n40");
            Class<?> u50 = cl.loadClass("u50");
            // The static method f is looked up by its exact signature, so a change to any
            // parameter type makes getMethod throw and the method returns false.
            Method m = mc0.getMethod("f", String.class, String.class, w80, n40, u50, int.class);
            m.invoke(null, title, summary, vector, callback, host, 0);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "tryRenderVirtualMenuRow failed", t);
            return false;
        }
    }

    /**
     * Not synchronized, so concurrent first calls may each build an icon; the last write is kept
     * and both results are equal in use.
     */
    private static Object getOrCreateDesktopFolderVector(ClassLoader cl) {
        if (sDesktopFolderVector != null) return sDesktopFolderVector;
        try {
            // All coordinates lie within 2..22 by 4..20, inside the 24 by 24 size that
            // buildVectorFromJu1 passes to v80.
            Object builder = newJu1(cl);
            callJu1(builder, "r", 10f, 4f);
            callJu1(builder, "p", 4f, 4f);
            callJu1(builder, "p", 2f, 6f);
            callJu1(builder, "p", 2f, 18f);
            callJu1(builder, "p", 4f, 20f);
            callJu1(builder, "p", 20f, 20f);
            callJu1(builder, "p", 22f, 18f);
            callJu1(builder, "p", 22f, 8f);
            callJu1(builder, "p", 20f, 6f);
            callJu1(builder, "p", 12f, 6f);
            callJu1(builder, "h");
            // Assigned only after every path call succeeds; any exception leaves the cache null.
            sDesktopFolderVector = buildVectorFromJu1(cl, "Filled.DesktopFolder", builder);
        } catch (Throwable t) {
            Log.w(TAG, "build desktop folder vector failed", t);
        }
        return sDesktopFolderVector;
    }

    /**
     * Builds the widget-folder icon once and caches it the same way as the desktop-folder icon.
     */
    private static Object getOrCreateWidgetFolderVector(ClassLoader cl) {
        if (sWidgetFolderVector != null) return sWidgetFolderVector;
        try {
            Object builder = newJu1(cl);
            // Three 8 by 8 squares occupy the top-left, top-right and bottom-left cells, for
            // example 3..11 wide and 3..11 high.
            addRectPath(builder, 3f, 3f, 11f, 11f);
            addRectPath(builder, 13f, 3f, 21f, 11f);
            addRectPath(builder, 3f, 13f, 11f, 21f);
            // The fourth cell, 13..21, is split into four 3.5 by 3.5 squares with a gap of 1:
            // 13..16.5 and 17.5..21 on each axis.
            addRectPath(builder, 13f, 13f, 16.5f, 16.5f);
            addRectPath(builder, 17.5f, 13f, 21f, 16.5f);
            addRectPath(builder, 13f, 17.5f, 16.5f, 21f);
            addRectPath(builder, 17.5f, 17.5f, 21f, 21f);
            sWidgetFolderVector = buildVectorFromJu1(cl, "Filled.WidgetFolder", builder);
        } catch (Throwable t) {
            Log.w(TAG, "build widget folder vector failed", t);
        }
        return sWidgetFolderVector;
    }

    /**
     * Issues r at the first corner, then p at the other three corners clockwise from (x1,y0), then
     * h.
     */
    private static void addRectPath(Object builder, float x0, float y0, float x1, float y1) throws Exception {
        callJu1(builder, "r", x0, y0);
        callJu1(builder, "p", x1, y0);
        callJu1(builder, "p", x1, y1);
        callJu1(builder, "p", x0, y1);
        callJu1(builder, "h");
    }

    /**
     * Every call makes a fresh ju1 from the host class loader; the int argument to its constructor
     * is fixed.
     */
    private static Object newJu1(ClassLoader cl) throws Exception {
        Class<?> ju1 = cl.loadClass("ju1");
        Constructor<?> c = ju1.getConstructor(int.class);
        return c.newInstance(0x13);
    }

    /**
     * Only zero-argument and two-float calls are dispatched; any other argument count does
     * nothing.
     */
    private static void callJu1(Object builder, String method, float... args) throws Exception {
        if (args.length == 0) {
            builder.getClass().getMethod(method).invoke(builder);
        } else if (args.length == 2) {
            builder.getClass().getMethod(method, float.class, float.class).invoke(builder, args[0], args[1]);
        }
    }

    /**
     * Combines the ju1 path with a solid fill taken from the static long field hi.b, then finishes
     * the vector through v80.d.
     */
    private static Object buildVectorFromJu1(ClassLoader cl, String name, Object builder) throws Exception {
        Class<?> v80 = cl.loadClass("v80");
        Class<?> mg1 = cl.loadClass("mg1");
        Class<?> hi = cl.loadClass("hi");
        // The color is read as a long, and mg1 is built from that long.
        long color = hi.getField("b").getLong(null);
        Object solid = mg1.getConstructor(long.class).newInstance(color);
        Constructor<?> vectorBuilderCtor = v80.getConstructor(
                String.class, float.class, float.class, float.class, float.class,
                long.class, int.class, boolean.class, int.class);
        Object vectorBuilder = vectorBuilderCtor.newInstance(
                name, 24f, 24f, 24f, 24f, 0L, 0, false, 0x60);
        // The public field e of the ju1 builder is what the path-adding method receives.
        Object pathBuilder = builder.getClass().getField("e").get(builder);

        // getMethods gives no fixed order, so the first public method named a that takes 14
        // parameters is used; if none is found, no path is added and d is still called.
        for (Method method : v80.getMethods()) {
            if ("a".equals(method.getName()) && method.getParameterTypes().length == 14) {
                method.invoke(vectorBuilder,
                        pathBuilder, 0, "", solid, 1.0f, null, 1.0f, 1.0f, 0,
                        2, 1.0f, 0.0f, 1.0f, 0.0f);
                break;
            }
        }
        // The returned object is what the two icon caches store and what mc0.f receives.
        return v80.getMethod("d").invoke(vectorBuilder);
    }

    /**
     * Returns the input itself when it is null or empty or when no Context or PackageManager is
     * available; otherwise it returns a new list.
     */
    public static List<String> filterScopePackages(List<String> pkgs) {
        if (pkgs == null || pkgs.isEmpty()) return pkgs;
        Context ctx = sAppContext;
        // Falls back to the activity when the application context has not been captured yet.
        if (ctx == null) {
            WeakReference<Activity> actRef = sMainActRef;
            Activity act = actRef != null ? actRef.get() : null;
            if (act != null) ctx = act;
        }
        if (ctx == null) return pkgs;
        PackageManager pm = ctx.getPackageManager();
        if (pm == null) return pkgs;
        List<String> out = new ArrayList<>(pkgs.size());
        for (String pkg : pkgs) {
            // Null and empty names are dropped even though the unfiltered input is returned
            // unchanged when no Context is available.
            if (pkg == null || pkg.isEmpty()) continue;
            // "system" and "android" are kept without any PackageManager lookup.
            if ("system".equals(pkg) || "android".equals(pkg)) {
                out.add(pkg);
                continue;
            }
            try {
                // A name survives only if getPackageInfo succeeds. For example, ["android", "a.b",
                // ""] with a.b not installed gives ["android"].
                pm.getPackageInfo(pkg, 0);
                out.add(pkg);
            } catch (PackageManager.NameNotFoundException e) {
                Log.i(TAG, "skip uninstalled scope request: " + pkg);
            } catch (Throwable t) {
                // Errors other than NameNotFoundException keep the package, so only a confirmed
                // missing package is removed.
                out.add(pkg);
            }
        }
        return out;
    }

    /**
     * Seeds missing preference values once per process while keeping values the user already
     * stored.
     */
    public static void ensureDefaults(SharedPreferences prefs) {
        // Runs before the one-time check, so every later call with non-null prefs still refreshes
        // the shared reference.
        if (prefs != null) sRemotePrefs = prefs;
        if (sDefaultsChecked || prefs == null) return;
        // Set before the writes, so a failure in this block is not retried later in the process.
        sDefaultsChecked = true;
        try {
            // One editor is created lazily and shared by every step, so nothing is written when no
            // value needs changing, and all changes go out in a single apply.
            SharedPreferences.Editor ed = null;
            // 一次性迁移：移除旧标记并开启 wetype_outer_fit_401
            if (prefs.contains("restore_sogou_once_v1")) {
                if (ed == null) ed = prefs.edit();
                ed.remove("restore_sogou_once_v1");
                ed.putBoolean(KEY_WETYPE_OUTER_FIT, true);
            }
            // widget_import 开关已从设置页移除，已开启的重置为 false
            if (prefs.getBoolean("widget_import", false)) {
                if (ed == null) ed = prefs.edit();
                ed.putBoolean("widget_import", false);
            }
            // Only absent keys are written. For example, a stored false for dialer_outer_fit stays
            // false, while a missing netease_outer_top_fix becomes true.
            for (String key : DEFAULT_TRUE_KEYS) {
                if (!prefs.contains(key)) {
                    if (ed == null) ed = prefs.edit();
                    ed.putBoolean(key, true);
                }
            }
            // The default of 15 matches the default value that buildGlassAlphaSelect passes to the
            // select item.
            if (!prefs.contains(KEY_FLIPHOME_WIDGET_GLASS_ALPHA)) {
                if (ed == null) ed = prefs.edit();
                ed.putInt(KEY_FLIPHOME_WIDGET_GLASS_ALPHA, 15);
            }
            // apply writes asynchronously, so the new values may not yet be on disk when this
            // method returns.
            if (ed != null) ed.apply();
        } catch (Throwable t) {
            Log.w(TAG, "ensureDefaults failed", t);
        }
    }

    // -------- ResourcesHook 注入 --------

    private static void wrapActivityResources(Activity act) {
        // An activity that has already been wrapped is skipped, so repeated calls do not stack
        // wrappers.
        Resources orig = act.getResources();
        if (orig instanceof ExtraResources) return;
        Resources wrapped = new ExtraResources(orig);
        // The same wrapper is written from two starting classes; setFieldInHierarchy sets the
        // first mResources field it finds in each chain and skips chains that have none.
        setFieldInHierarchy(act, ContextWrapper.class, "mResources", wrapped);
        setFieldInHierarchy(act, ContextThemeWrapper.class, "mResources", wrapped);
        Context base = act.getBaseContext();
        if (base != null) {
            // The base context's own mResources field, if it has one, is replaced too, so lookups
            // made through the base context also reach STRINGS.
            setFieldInHierarchy(base, base.getClass(), "mResources", wrapped);
        }
    }

    /**
     * Walks from startClass up to, but not including, Object, and sets only the first field with
     * this name; any error other than a missing field stops the walk without reporting it.
     */
    private static void setFieldInHierarchy(Object target, Class<?> startClass, String name, Object value) {
        Class<?> cls = startClass;
        while (cls != null && cls != Object.class) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            } catch (Throwable t) {
                return;
            }
        }
    }

    /**
     * Overrides only the four string and text lookups; every other lookup goes to this object's
     * own superclass state, which shares the base object's assets, metrics and configuration.
     */
    private static final class ExtraResources extends Resources {
        private final Resources mBase;
        ExtraResources(Resources base) {
            // Assets, metrics and configuration are captured from the base object once, here, at
            // construction time.
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
            mBase = base;
        }

        @Override
        public String getString(int id) throws NotFoundException {
            // The STRINGS table wins over the host table, so an id in both, such as the overridden
            // host id in the static block, returns the table text.
            String s = STRINGS.get(id);
            if (s != null) return s;
            return mBase.getString(id);
        }

        @Override
        public String getString(int id, Object... args) throws NotFoundException {
            String s = STRINGS.get(id);
            // The table text is used as the format pattern and the caller's arguments are applied
            // to it.
            if (s != null) return String.format(s, args);
            return mBase.getString(id, args);
        }

        @Override
        public CharSequence getText(int id) throws NotFoundException {
            String s = STRINGS.get(id);
            if (s != null) return s;
            return mBase.getText(id);
        }

        @Override
        public CharSequence getText(int id, CharSequence def) {
            String s = STRINGS.get(id);
            if (s != null) return s;
            return mBase.getText(id, def);
        }
    }

    // -------- Field injection --------

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static synchronized void injectIntoCb(ClassLoader cl) throws Exception {
        // Runs once per process; the synchronized modifier makes concurrent activity creations
        // wait here and then see the flag set.
        if (sInjected) return;

        Class<?> cb = cl.loadClass("cb");
        Class<?> bb = cl.loadClass("bb");
        Class<?> k21 = cl.loadClass("k21");
        Class<?> qm = cl.loadClass("qm");
        Class<?> pm = cl.loadClass("pm");

        // Every k21 switch below is built with (key, title id, summary id, null, 24); the ids
        // resolve through the wrapped Resources.
        Constructor<?> k21Ctor = k21.getDeclaredConstructor(String.class, int.class, Integer.class, List.class, int.class);
        k21Ctor.setAccessible(true);
        Constructor<?> qmCtor = qm.getDeclaredConstructor(bb);
        qmCtor.setAccessible(true);

        Field bbA = bb.getDeclaredField("a");
        Field bbB = bb.getDeclaredField("b");
        bbA.setAccessible(true);
        bbB.setAccessible(true);

        // 1) cb.b 分组：外屏真全屏、合盖唤醒小爱
        Field cbB = cb.getDeclaredField("b");
        // The static fields b, c, g, d and h of cb each hold an object whose bb.b list
        // appendSwitch and removeSwitchesByKey replace.
        Object innerSwitches = cbB.get(null);
        appendSwitch(innerSwitches, bbB, k21Ctor.newInstance(KEY_HIDE_OUTER_ANTIMISTAKE, ID_HIDE_ANTIMISTAKE_TITLE, ID_HIDE_ANTIMISTAKE_SUM, null, 24));
        appendSwitch(innerSwitches, bbB, k21Ctor.newInstance(KEY_OUTER_XIAOAI_STANDBY, ID_XIAOAI_STANDBY_TITLE, ID_XIAOAI_STANDBY_SUM, null, 24));

        // 2) cb.c 分组：状态栏双击锁屏、倒置卡片动画修正、侧边补色防黑屏
        Field cbC = cb.getDeclaredField("c");
        Object outerSwitches = cbC.get(null);
        appendSwitch(outerSwitches, bbB, k21Ctor.newInstance(KEY_STATUS_DOUBLE_TAP, ID_STATUS_LOCK_TITLE, ID_STATUS_LOCK_SUMMARY, null, 24));
        appendSwitch(outerSwitches, bbB, k21Ctor.newInstance(KEY_HYPER_VIEW_SCALE_FIX, ID_HYPER_VIEW_SCALE_TITLE, ID_HYPER_VIEW_SCALE_SUM, null, 24));
        appendSwitch(outerSwitches, bbB, k21Ctor.newInstance(KEY_OUTER_SHELL_LETTERBOX_FIX, ID_SHELL_LETTERBOX_TITLE, ID_SHELL_LETTERBOX_SUM, null, 24));

        // 3) cb.g 分组：以微信输入法新开关替换旧的 wechat_ime_fit
        Field cbG = cb.getDeclaredField("g");
        Object appEntrySwitches = cbG.get(null);
        // The old key is removed first, so the list keeps no leftover of it once the new switches
        // are added.
        removeSwitchesByKey(appEntrySwitches, bbB, "wechat_ime_fit");
        appendSwitch(appEntrySwitches, bbB, k21Ctor.newInstance(KEY_WETYPE_OUTER_FIT, ID_WETYPE_TITLE, ID_WETYPE_SUMMARY, null, 24));
        appendSwitch(appEntrySwitches, bbB, k21Ctor.newInstance(KEY_WETYPE_ROT180_FULL, ID_WETYPE_ROT180_TITLE, ID_WETYPE_ROT180_SUM, null, 24));

        // 4) cb.d 小部件分组：移除旧开关，追加玻璃、透明度、补色与文件夹开关
        Field cbD = cb.getDeclaredField("d");
        Object widgetSwitches = cbD.get(null);
        // Both keys are removed with a single list rebuild.
        removeSwitchesByKey(widgetSwitches, bbB, "trio_text_alignment", "widget_import");
        appendSwitch(widgetSwitches, bbB, k21Ctor.newInstance(KEY_FLIPHOME_WIDGET_GLASS, ID_WIDGET_GLASS_TITLE, ID_WIDGET_GLASS_SUM, null, 24));
        // A failed select build returns null and the item is simply left out, while the rest of
        // the group is still added.
        Object glassAlphaSwitch = buildGlassAlphaSelect(cl);
        if (glassAlphaSwitch != null) {
            appendSwitch(widgetSwitches, bbB, glassAlphaSwitch);
        }
        appendSwitch(widgetSwitches, bbB, k21Ctor.newInstance(KEY_FLIPHOME_WIDGET_COLOR_FILL, ID_WIDGET_COLOR_FILL_TITLE, ID_WIDGET_COLOR_FILL_SUM, null, 24));
        appendSwitch(widgetSwitches, bbB, k21Ctor.newInstance(KEY_FLIPHOME_CUSTOM_WIDGETS, ID_CUSTOM_WIDGETS_TITLE, ID_CUSTOM_WIDGETS_SUM, null, 24));
        appendSwitch(widgetSwitches, bbB, k21Ctor.newInstance(KEY_FLIPHOME_DESKTOP_FOLDERS, ID_DESKTOP_FOLDERS_TITLE, ID_DESKTOP_FOLDERS_SUM, null, 24));

        // 5) cb.h 分组：网易云外屏下移修正
        Field cbH = cb.getDeclaredField("h");
        appendSwitch(cbH.get(null), bbB, k21Ctor.newInstance(KEY_NETEASE_OUTER_TOP_FIX, ID_NETEASE_TOP_TITLE, ID_NETEASE_TOP_SUM, null, 24));

        // 6) 新建 com.android.contacts 入口，内含拨号盘开关
        Object fakeParent = allocateInstance(bb);
        bbA.set(fakeParent, "com.android.contacts");
        List<Object> items = new ArrayList<>();
        items.add(k21Ctor.newInstance(KEY_DIALER_OUTER_FIT, ID_DIALER_TITLE, ID_DIALER_SUMMARY, null, 24));
        bbB.set(fakeParent, items);

        Field cbI = cb.getDeclaredField("i");
        cbI.setAccessible(true);
        // Edits a copy of the i list and writes it back only once, after all removals and
        // insertions are done.
        List<Object> main = new ArrayList<>((List<Object>) cbI.get(null));

        Field cbE = cb.getDeclaredField("e");
        Object galleryDummy = cbE.get(null);

        // The first field of qm whose declared type is exactly bb holds the wrapped entry; if
        // there is none, qm items are skipped and the virtual entries are appended at the end.
        Field qmA = null;
        for (Field qf : qm.getDeclaredFields()) {
            if (qf.getType() == bb) {
                qmA = qf;
                qmA.setAccessible(true);
                break;
            }
        }

        // Gallery children removed from the i list are collected here so that the same objects can
        // be removed from the j list later.
        List<Object> galleryChildren = new ArrayList<>();

        // 7) 从主列表中摘除图库条目（pm 分组内的子项与 qm 包装的 cb.e）
        for (int i = main.size() - 1; i >= 0; i--) {
            Object parent = main.get(i);
            if (pm.isInstance(parent)) {
                for (Field pf : pm.getDeclaredFields()) {
                    if (List.class.isAssignableFrom(pf.getType())) {
                        pf.setAccessible(true);
                        Object listVal = pf.get(parent);
                        if (listVal instanceof List) {
                            // A copy is filtered and then written back to the field, so the
                            // original list object is never changed in place.
                            List children = new ArrayList((List) listVal);
                            for (int j = children.size() - 1; j >= 0; j--) {
                                Object child = children.get(j);
                                if (child != null && bb.isInstance(child)) {
                                    Object childPkg = bbA.get(child);
                                    if ("com.miui.gallery".equals(childPkg)) {
                                        galleryChildren.add(child);
                                        children.remove(j);
                                    }
                                }
                            }
                            // Every List-typed field of the object gets a copy written back, even
                            // when nothing in it was removed.
                            pf.set(parent, children);
                        }
                    }
                }
            } else if (qmA != null && qm.isInstance(parent)) {
                Object wrapped = qmA.get(parent);
                // Compared by identity with cb.e, so only the wrapper holding that exact object is
                // removed.
                if (wrapped == galleryDummy) {
                    main.remove(i);
                }
            }
        }

        // 8) 从 cb.a 包名列表中删除 "com.miui.gallery"
        try {
            Field cbA = cb.getDeclaredField("a");
            cbA.setAccessible(true);
            List<Object> pkgList = (List<Object>) cbA.get(null);
            // cb.a is replaced with a copy only when the gallery name is present; every failure in
            // this step is ignored.
            if (pkgList != null && pkgList.contains("com.miui.gallery")) {
                List<Object> withoutGallery = new ArrayList<>(pkgList);
                withoutGallery.remove("com.miui.gallery");
                cbA.set(null, withoutGallery);
            }
        } catch (Throwable ignored) {}

        // 9) 新增两个虚拟入口：外屏桌面文件夹、外屏小部件文件夹（开关列表为空）
        Object desktopFolderDummy = allocateInstance(bb);
        bbA.set(desktopFolderDummy, VIRTUAL_PKG_DESKTOP_FOLDER);
        bbB.set(desktopFolderDummy, new ArrayList<>());
        Object widgetFolderDummy = allocateInstance(bb);
        bbA.set(widgetFolderDummy, VIRTUAL_PKG_WIDGET_FOLDER);
        bbB.set(widgetFolderDummy, new ArrayList<>());

        // 10) 把虚拟入口紧随小部件分组 (cb.d) 之后插入到 i 主列表
        int widgetsIdx = -1;
        for (int i = 0; i < main.size(); i++) {
            Object parent = main.get(i);
            if (qmA != null && qm.isInstance(parent)) {
                Object wrapped = qmA.get(parent);
                if (wrapped == widgetSwitches) {
                    widgetsIdx = i;
                    break;
                }
            }
        }

        Object desktopFolderWrap = qmCtor.newInstance(desktopFolderDummy);
        Object widgetFolderWrap = qmCtor.newInstance(widgetFolderDummy);
        // For example, with the widget wrapper at index 3, the desktop entry goes to index 4 and
        // the widget-folder entry to index 5.
        if (widgetsIdx >= 0) {
            main.add(widgetsIdx + 1, desktopFolderWrap);
            main.add(widgetsIdx + 2, widgetFolderWrap);
        } else {
            main.add(desktopFolderWrap);
            main.add(widgetFolderWrap);
        }
        // The contacts entry is always appended at the very end of the i list.
        main.add(qmCtor.newInstance(fakeParent));
        // The edited copy replaces the static field as a whole.
        cbI.set(null, main);

        // 11) j list：移除图库条目，追加虚拟入口与拨号盘入口
        Field cbJ = cb.getDeclaredField("j");
        cbJ.setAccessible(true);
        // Unlike the other lists, the j list is modified in place, so whatever else holds this
        // same list object sees these changes.
        List<Object> jList = (List<Object>) cbJ.get(null);
        jList.remove(galleryDummy);
        jList.removeAll(galleryChildren);
        jList.add(desktopFolderDummy);
        jList.add(widgetFolderDummy);
        jList.add(fakeParent);

        // Reached only if no earlier step threw.
        sInjected = true;
        Log.i(TAG, "injected extra switches & removed gallery/personalassistant");
    }

    /**
     * Uses the no-argument constructor when the class has one; otherwise it creates the object
     * without running any constructor, leaving every field at its default.
     */
    private static Object allocateInstance(Class<?> cls) throws Exception {
        try {
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (NoSuchMethodException ignored) {
            // fallback: sun.misc.Unsafe.allocateInstance
            Class<?> unsafeCls = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeCls.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            Method m = unsafeCls.getMethod("allocateInstance", Class.class);
            return m.invoke(unsafe, cls);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void removeSwitchesByKey(Object host, Field bbB, String... keys) throws Exception {
        // A null list leaves the object untouched.
        List<Object> items = (List<Object>) bbB.get(host);
        if (items == null) return;
        List<Object> kept = new ArrayList<>();
        for (Object item : items) {
            // Null items are dropped along with the matching ones.
            if (item == null) continue;
            String key = null;
            try {
                Field aField = item.getClass().getField("a");
                Object v = aField.get(item);
                if (v instanceof String) key = (String) v;
            } catch (Throwable ignored) {}
            boolean drop = false;
            if (key != null) {
                for (String match : keys) {
                    if (match.equals(key)) {
                        drop = true;
                        break;
                    }
                }
            }
            // Items without a readable public String field a are always kept. For example, with
            // keys ["x"], the list [x, y, 5] becomes [y, 5].
            if (!drop) kept.add(item);
        }
        // A new list is written back even when nothing was removed.
        bbB.set(host, kept);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void appendSwitch(Object host, Field bbB, Object item) throws Exception {
        // An existing item with the same key is removed first, so appending the same key again
        // moves it to the end instead of adding a duplicate.
        String key = extractSwitchKey(item);
        if (key != null) {
            removeSwitchesByKey(host, bbB, key);
        }
        List<Object> items = (List<Object>) bbB.get(host);
        // The stored list is copied and the copy is written back, so a null list becomes a
        // one-item list.
        List<Object> list = items != null ? new ArrayList<>(items) : new ArrayList<>();
        list.add(item);
        bbB.set(host, list);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object buildGlassAlphaSelect(ClassLoader cl) {
        try {
            Class<?> j21 = cl.loadClass("j21");
            Class<?> h21 = cl.loadClass("h21");
            Class<?> sv0 = cl.loadClass("sv0");
            Class<?> uv0 = cl.loadClass("uv0");
            Constructor<?> valCtor = sv0.getDeclaredConstructor(int.class);
            Constructor<?> switchCtor = j21.getDeclaredConstructor(String.class, int.class, uv0, List.class, int.class);
            valCtor.setAccessible(true);
            switchCtor.setAccessible(true);
            Field aField = h21.getDeclaredField("a");
            Field bField = h21.getDeclaredField("b");
            aField.setAccessible(true);
            bField.setAccessible(true);

            // The two arrays must stay the same length and in the same order, since index i pairs
            // a percentage with its label id.
            int[] pcts = new int[]{5, 15, 25, 35, 50, 70, 85};
            int[] titles = new int[]{ID_GLASS_ALPHA_5, ID_GLASS_ALPHA_15, ID_GLASS_ALPHA_25, ID_GLASS_ALPHA_35, ID_GLASS_ALPHA_50, ID_GLASS_ALPHA_70, ID_GLASS_ALPHA_85};
            List<Object> options = new ArrayList<>(pcts.length);
            for (int i = 0; i < pcts.length; i++) {
                Object opt = allocateInstance(h21);
                aField.set(opt, valCtor.newInstance(pcts[i]));
                bField.setInt(opt, titles[i]);
                options.add(opt);
            }
            // The default value of 15 matches the default written by ensureDefaults; no summary id
            // is passed, unlike the k21 switches.
            return switchCtor.newInstance(
                KEY_FLIPHOME_WIDGET_GLASS_ALPHA,
                ID_WIDGET_GLASS_ALPHA_TITLE,
                valCtor.newInstance(15),
                options,
                36);
        } catch (Throwable t) {
            Log.w(TAG, "buildGlassAlphaSelect failed", t);
            return null;
        }
    }

    /**
     * Reads the same public field a that removeSwitchesByKey matches on; a non-String value or any
     * reflection error gives null, in which case appendSwitch skips the duplicate check.
     */
    private static String extractSwitchKey(Object item) {
        if (item == null) return null;
        try {
            Field aField = item.getClass().getField("a");
            Object v = aField.get(item);
            return v instanceof String ? (String) v : null;
        } catch (Throwable ignored) {}
        return null;
    }
}

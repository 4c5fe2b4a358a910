/*
 * Stores the widget folder and the list of desktop folders as JSON strings, shares them between
 * processes, and draws their icons and previews. In the module app process, a save writes the JSON
 * to the remote preferences and the local flipextra_folders file with a millisecond timestamp,
 * then broadcasts it. In other processes, broadcast values go into static caches and the
 * flipextra_mirror file, and reads compare the mirror's timestamp with the one XposedCompat
 * returns, keeping the newer copy. Desktop JSON arriving from elsewhere is merged so local anchors
 * and sizes survive unless the incoming sizeRev is higher. Parsed desktop folders and an id map
 * are cached per process until invalidated, and a mirror read that fails before unlock stops that
 * caching until consumeNeedsUnlockReload clears the flag.
 */
package com.valvidex.flipextra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文件夹配置存储 + 运行时共享。
 *
 * 持久化：
 *   - widget key: {@link #PREF_KEY_WIDGET_FOLDER}（JSON）
 *   - desktop key: {@link #PREF_KEY_DESKTOP_FOLDERS}（JSON Array）
 * 每个 key 配套一个时间戳 *_ts，用于同步仲裁（较新者覆盖旧者）。
 *
 * 同步：
 *   - 模块 APP 写入时：写远程 SP + 本地 flipextra_folders，并发 ACTION_FOLDERS_CHANGED 广播（带 widget_json / desktop_json / *_ts）。
 *   - 宿主收到广播：更新静态缓存并落到本地 flipextra_mirror。
 *   - 宿主读取时：比较 mirror 与 XposedCompat 读到的 *_ts，取较新的那份。
 */
public final class FlipFolderStore {

    /**
     * Name of the module app's own preferences file, which readJson checks last in the module app
     * process.
     */
    public static final String PREF_NAME = "mixflipmod";

    /**
     * The widget key holds one object from FolderItem.toJson, and the desktop key holds an array
     * of them. Each key has a companion *_ts key that holds a millisecond timestamp stored as a
     * string, chosen by tsKeyFor.
     */
    public static final String PREF_KEY_WIDGET_FOLDER = "flipextra_widget_folder_v1";
    public static final String PREF_KEY_WIDGET_FOLDER_TS = "flipextra_widget_folder_ts";
    public static final String PREF_KEY_DESKTOP_FOLDERS = "flipextra_desktop_folders_v1";
    /** 小封面栏自动补齐镜像卡开关。 */
    public static final String PREF_KEY_SIDE_AUTO_FILL = "flipextra_side_auto_fill";

    public static final String WIDGET_TYPE_FOLDER = "flipextra_folder";

    /** 虚拟文件夹用的包名前缀（伪包标识）。 */
    public static final String DESKTOP_FOLDER_PKG_PREFIX = "com.valvidex.flipextra.folder.";

    /**
     * Every sender here calls setPackage, so the broadcast goes to one package. It may carry any
     * mix of the JSON, timestamp and auto-fill extras, and updateCacheFromBroadcast applies only
     * the ones present.
     */
    public static final String ACTION_FOLDERS_CHANGED = "com.valvidex.flipextra.ACTION_FOLDERS_CHANGED";
    /** 请求 fliphome 即时上报一次外屏桌面包列表的广播。 */
    public static final String ACTION_REQUEST_OUTER_PKGS = "com.valvidex.flipextra.ACTION_REQUEST_OUTER_PKGS";
    /** 把外屏桌面包列表发给模块 APP 的广播；列表放在 {@link #EXTRA_OUTER_PKGS}（ArrayList<String>）。 */
    public static final String ACTION_OUTER_DESKTOP_PKGS = "com.valvidex.flipextra.ACTION_OUTER_DESKTOP_PKGS";
    public static final String EXTRA_OUTER_PKGS = "outer_pkgs";
    /** Signature permission of the module app, which fliphome asks of the senders of its folder broadcasts. */
    public static final String PERMISSION_FOLDERS = "com.valvidex.flipextra.permission.FOLDERS";
    /**
     * A missing JSON extra means that part has not changed, because updateCacheFromBroadcast
     * handles each JSON extra only when it is non-null.
     */
    public static final String EXTRA_WIDGET_JSON = "widget_json";
    public static final String EXTRA_DESKTOP_JSON = "desktop_json";
    /** 广播 extra：含 widget_json 时携带对应修改时间。 */
    public static final String EXTRA_WIDGET_TS = "widget_ts";
    /** 广播 extra：含 desktop_json 时携带对应修改时间。 */
    public static final String EXTRA_DESKTOP_TS = "desktop_ts";
    /** 广播 extra：小封面栏自动补齐开关状态。 */
    public static final String EXTRA_SIDE_AUTO_FILL = "side_auto_fill";

    /**
     * Enforced by trimToMax on both load and save, and also the limit when picking default apps.
     * ensureWidgetPreviewPng draws 5 large icons plus 4 small ones, which is the same 9.
     */
    public static final int MAX_WIDGET_APPS = 9;

    /** 默认微件首选候选包名；已安装可启动的优先入选。 */
    private static final List<String> DEFAULT_WIDGET_CANDIDATES = Arrays.asList(
            "com.tencent.mm",
            "com.eg.android.AlipayGphone",
            "com.netease.cloudmusic",
            "com.autonavi.minimap",
            "tv.danmaku.bili",
            "com.xingin.xhs",
            "com.tencent.mobileqq",
            "com.ss.android.ugc.aweme",
            "com.sankuai.meituan"
    );

    private static final String TAG = "FlipExtra/FolderStore";

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private FlipFolderStore() {
    }

    // -------------------------------------------------------------------------
    // 共享状态
    // -------------------------------------------------------------------------

    private static final LruCache<String, Drawable> sIconCache = new LruCache<>(96);
    /**
     * The icon cache holds at most 96 entries and the label cache at most 128. Each entry counts
     * as 1 because sizeOf is not overridden, so the limit does not depend on bitmap size.
     */
    private static final LruCache<String, String> sLabelCache = new LruCache<>(128);
    /**
     * Holds the raw JSON last saved or received; null makes readJson go to storage. readJson never
     * sets these fields itself. They are volatile so a value set while handling a broadcast is
     * visible to readers on other threads.
     */
    private static volatile String sCachedWidgetJson;
    private static volatile String sCachedDesktopJson;
    /**
     * Boxed so that null can mean not yet read; isSideAutoFillEnabled fills it from the first
     * source that contains the key.
     */
    private static volatile Boolean sCachedSideAutoFill;

    /**
     * 外屏桌面包名缓存。
     */
    private static volatile java.util.Set<String> sCachedOuterDesktopPkgs = new java.util.LinkedHashSet<>();

    /**
     * loadDesktopFolders 的 JSON 解析结果缓存。
     * 由 {@link #invalidateDesktopFolderCache()} 清空。
     * 返回 ArrayList copy 防调用方修改缓存列表本身（FolderItem 实例是共享的）。
     */
    private static volatile List<FolderItem> sParsedDesktopFolders;

    /** findDesktopFolderFast 的 id 索引。 */
    private static volatile java.util.Map<String, FolderItem> sDesktopFolderById;

    /**
     * 读取时本地 mirror 不可用（用户未解锁或读取异常）时置位；此时不缓存解析结果。
     * 由 {@link #consumeNeedsUnlockReload(Context)} 在解锁后清零。
     */
    private static volatile boolean sMirrorUnavailableAtLoad = false;

    /**
     * 若此前读取时 mirror 不可用且用户现已解锁，清掉 desktop_json / side_auto_fill 相关缓存
     * 并返回 true，让调用方重新读取。
     */
    public static boolean consumeNeedsUnlockReload(Context context) {
        // Both conditions must hold: readJson set the flag because the mirror could not be read,
        // and the user is now unlocked. If the user is still locked, the flag stays set so a later
        // call can try again.
        if (sMirrorUnavailableAtLoad && isUserUnlockedSafe(context)) {
            sMirrorUnavailableAtLoad = false;
            // Only the desktop and auto-fill caches are dropped here; sCachedWidgetJson is left as
            // it is.
            sCachedDesktopJson = null;
            sCachedSideAutoFill = null;
            invalidateDesktopFolderCache();
            return true;
        }
        return false;
    }

    /** 清空桌面文件夹解析缓存；下次 loadDesktopFolders 会重新解析。 */
    public static void invalidateDesktopFolderCache() {
        // Clearing both together stops findDesktopFolderFast from using an id map that no longer
        // matches the list. sCachedDesktopJson is not touched, so the next load reparses the same
        // raw string unless the caller also reset it.
        sParsedDesktopFolders = null;
        sDesktopFolderById = null;
    }

    /**
     * 非模块 APP 进程：比较本地 mirror 与远程的 desktop_folders_ts，远程较新时拉取 JSON 并合并到 mirror。
     */
    public static boolean syncDesktopFoldersFromRemoteIfNewer(Context context) {
        // Skipped in the module app process, whose own files are the source here. Also skipped
        // before unlock, when the mirror is not read.
        if (context == null || isFlipModPkg(context.getPackageName()) || !isUserUnlockedSafe(context)) return false;
        try {
            SharedPreferences mirror = context.getSharedPreferences("flipextra_mirror", Context.MODE_PRIVATE);
            // parseLongSafe turns a missing or malformed stamp into 0, so a mirror without a stamp
            // loses to any positive remote stamp.
            long localTs = parseLongSafe(mirror.getString(PREF_KEY_DESKTOP_FOLDERS_TS, "0"));
            long remoteTs = parseLongSafe(XposedCompat.getString(PREF_KEY_DESKTOP_FOLDERS_TS, "0"));
            // Equal stamps count as up to date. For example, local 1700 and remote 1700 return
            // false without reading the remote JSON.
            if (remoteTs <= localTs) return false;
            String remoteJson = XposedCompat.getString(PREF_KEY_DESKTOP_FOLDERS, null);
            if (TextUtils.isEmpty(remoteJson)) return false;
            // Anchors and sizes from the mirror's current list are carried into the remote list
            // before that list replaces both the cache and the mirror.
            String merged = mergePreservingDesktopPositionsFromRaw(
                    mirror.getString(PREF_KEY_DESKTOP_FOLDERS, null), remoteJson);
            sCachedDesktopJson = merged;
            // Must come after the cache assignment so the next loadDesktopFolders parses the
            // merged string rather than reusing an older parse.
            invalidateDesktopFolderCache();
            // The remote stamp is passed as the hint, so the mirror stamp becomes max(remoteTs,
            // old mirror stamp), which here is remoteTs because remoteTs is already known to be
            // larger.
            saveLocalMirror(context, PREF_KEY_DESKTOP_FOLDERS, merged, remoteTs);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 按 id 查桌面文件夹，走缓存 map。miss 时触发一次 load 重建。 */
    public static FolderItem findDesktopFolderFast(Context context, String virtualPkg) {
        if (TextUtils.isEmpty(virtualPkg)) return null;
        java.util.Map<String, FolderItem> byId = sDesktopFolderById;
        // A null map means no parse is cached, and one load rebuilds it. If that load found the
        // mirror unavailable, it does not store the map, so the lookup returns null until after
        // unlock.
        if (byId == null) {
            loadDesktopFolders(context);  // 重建索引
            byId = sDesktopFolderById;
        }
        return byId == null ? null : byId.get(virtualPkg);
    }

    // -------------------------------------------------------------------------
    // 广播/开关
    // -------------------------------------------------------------------------

    /**
     * 把 FOLDERS_CHANGED 广播里的数据应用到本地缓存和 mirror。
     *
     * @param context        用于把数据落到本地 flipextra_mirror。
     * @param intent         接收到的 FOLDERS_CHANGED 广播 intent。
     */
    public static void updateCacheFromBroadcast(Context context, android.content.Intent intent) {
        if (intent == null) return;
        // The switch is applied only when its extra is present, so broadcasts that carry only JSON
        // leave it alone.
        if (intent.hasExtra(EXTRA_SIDE_AUTO_FILL)) {
            boolean enabled = intent.getBooleanExtra(EXTRA_SIDE_AUTO_FILL, true);
            sCachedSideAutoFill = enabled;
            // 落到 mirror：冷启动时 isSideAutoFillEnabled 可直接读到。
            if (context != null) {
                try {
                    // Written with commit, so it completes before the JSON is handled. Unlike the
                    // JSON writes, this write has no unlock check, and any failure is ignored.
                    context.getSharedPreferences("flipextra_mirror", Context.MODE_PRIVATE)
                            .edit().putBoolean(PREF_KEY_SIDE_AUTO_FILL, enabled).commit();
                } catch (Throwable ignored) {}
            }
        }
        String widgetJson = intent.getStringExtra(EXTRA_WIDGET_JSON);
        String desktopJson = intent.getStringExtra(EXTRA_DESKTOP_JSON);
        // A missing stamp extra falls back to the time of receipt, so a broadcast without stamps
        // is treated as the newest data. broadcastChange leaves the stamps out when they are 0 or
        // less.
        long widgetTs = intent.getLongExtra(EXTRA_WIDGET_TS, System.currentTimeMillis());
        long desktopTs = intent.getLongExtra(EXTRA_DESKTOP_TS, System.currentTimeMillis());
        if (widgetJson != null) {
            sCachedWidgetJson = widgetJson;
            saveLocalMirror(context, PREF_KEY_WIDGET_FOLDER, widgetJson, widgetTs);
        }
        if (desktopJson != null) {
            // 合并：本地同 id 文件夹的锚点/尺寸（sizeRev 不旧于 incoming 时）优先保留。
            String merged = mergePreservingDesktopPositions(context, desktopJson);
            sCachedDesktopJson = merged;
            // Must run after the merge: mergePreservingDesktopPositions calls loadDesktopFolders,
            // which can refill the parse cache from the old JSON.
            invalidateDesktopFolderCache();
            // The mirror stamp becomes max(desktopTs, existing mirror stamp). For example, a hint
            // of 500 over a stored 800 keeps 800, so the stamp never moves backwards.
            saveLocalMirror(context, PREF_KEY_DESKTOP_FOLDERS, merged, desktopTs);
        }
    }

    /**
     * 读小封面栏自动补齐开关。
     */
    public static boolean isSideAutoFillEnabled(Context context) {
        // Sources are tried in order: the static cache, the module app's flipextra_folders, the
        // mirror, then XposedCompat with a default of true. The first source that contains the key
        // wins, and its value is cached.
        Boolean cached = sCachedSideAutoFill;
        if (cached != null) return cached;
        // 模块 APP 进程：先看本地 flipextra_folders，命中即写入缓存。
        if (context != null && isFlipModPkg(context.getPackageName())) {
            try {
                android.content.SharedPreferences p = context.getSharedPreferences("flipextra_folders", Context.MODE_PRIVATE);
                if (p.contains(PREF_KEY_SIDE_AUTO_FILL)) {
                    boolean v = p.getBoolean(PREF_KEY_SIDE_AUTO_FILL, true);
                    sCachedSideAutoFill = v;
                    return v;
                }
            } catch (Throwable ignored) {}
        }
        // 再看本地 mirror（需已解锁）；都未命中时走 XposedCompat.getBool。
        if (context != null && isUserUnlockedSafe(context)) {
            try {
                android.content.SharedPreferences p = context.getSharedPreferences("flipextra_mirror", Context.MODE_PRIVATE);
                if (p.contains(PREF_KEY_SIDE_AUTO_FILL)) {
                    boolean v = p.getBoolean(PREF_KEY_SIDE_AUTO_FILL, true);
                    sCachedSideAutoFill = v;
                    return v;
                }
            } catch (Throwable ignored) {}
        }
        // This value is cached even when it is only the default true. After that, this process
        // changes the value only through updateCacheFromBroadcast, setSideAutoFillEnabled or
        // consumeNeedsUnlockReload.
        boolean live = XposedCompat.getBool(PREF_KEY_SIDE_AUTO_FILL, true);
        sCachedSideAutoFill = live;
        return live;
    }

    /**
     * 写小封面栏开关：缓存 + 远程 SP + 本地 flipextra_folders + 广播给 fliphome 同步。
     */
    public static void setSideAutoFillEnabled(Context context, boolean enabled) {
        // The cache is set before the null check, so this process sees the new value even when
        // nothing else is written.
        sCachedSideAutoFill = enabled;
        if (context == null) return;
        // 远程 SP，可能静默失败，靠下面的本地写入和广播兜底。
        try {
            android.content.SharedPreferences remote = ExtraPrefsUI.getRemotePrefs();
            if (remote != null) {
                // apply is asynchronous, and the local write and broadcast below do not wait for
                // it.
                remote.edit().putBoolean(PREF_KEY_SIDE_AUTO_FILL, enabled).apply();
            }
        } catch (Throwable ignored) {}
        // 本地开关状态。
        try {
            // commit writes synchronously, so the module app's next isSideAutoFillEnabled read
            // from this file after a restart sees the value.
            context.getSharedPreferences("flipextra_folders", Context.MODE_PRIVATE)
                    .edit().putBoolean(PREF_KEY_SIDE_AUTO_FILL, enabled).commit();
        } catch (Throwable ignored) {}
        // 广播给 fliphome。
        try {
            android.content.Intent i = new android.content.Intent(ACTION_FOLDERS_CHANGED);
            i.setPackage("com.miui.fliphome");
            // Only the switch is sent. On the receiving side, updateCacheFromBroadcast finds no
            // JSON extras and leaves the folder caches unchanged.
            i.putExtra(EXTRA_SIDE_AUTO_FILL, enabled);
            context.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    /**
     * Registers a receiver of the folder broadcasts that only senders holding
     * {@link #PERMISSION_FOLDERS}, the module app, can reach; from API 33 it is registered as
     * exported, which that level asks to be said.
     */
    public static void registerFolderReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, PERMISSION_FOLDERS, null, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, PERMISSION_FOLDERS, null);
        }
    }

    /** 用 {@link UserManager#isUserUnlocked()} 判定存储是否可访问；异常时视为已解锁。 */
    public static boolean isUserUnlockedSafe(Context context) {
        // A null context, a missing service or an exception all count as unlocked, so callers then
        // try storage rather than skip it.
        if (context == null) return true;
        try {
            android.os.UserManager um = (android.os.UserManager)
                    context.getSystemService(Context.USER_SERVICE);
            return um == null || um.isUserUnlocked();
        } catch (Throwable ignored) {
            return true;
        }
    }

    // -------------------------------------------------------------------------
    // 模型
    // -------------------------------------------------------------------------

    public static final class FolderItem {
        /**
         * The key used for merges, the id map and the usage counters. fromJson fills an empty id
         * with "f_" plus the current milliseconds.
         */
        public String id;
        public String name;
        /**
         * Spans are kept within 1..3 by clampSpan in the six-argument constructor, in toJson and
         * in fromJson. Direct assignments to these fields are not clamped.
         */
        public int colSpan = 1;
        public int rowSpan = 1;
        /** -1 表示未指定锚点。 */
        public int anchorIndex = -1;
        /**
         * Order here is display order. recordSmartLaunch sorts this list in place, and fromJson
         * drops empty and repeated names.
         */
        public final List<String> packages = new ArrayList<>();
        /**
         * 尺寸修改版本号。合并 JSON 时，incoming.sizeRev 不大于本地值则保留本地的尺寸。
         */
        public int sizeRev = 0;
        /** 智能排序：按点击次数重排，次数相同按最近点击时间（默认开）。 */
        public boolean smartSort = true;
        /**
         * 在文件夹内但不在桌面单独显示的包。始终 ⊂ packages。
         */
        public final List<String> hiddenFromDesktop = new ArrayList<>();

        /**
         * Copies pkgs into the item's own list, so later changes to the argument do not reach the
         * item; null gives an empty list. Spans stay 1 and the anchor stays -1.
         */
        public FolderItem(String id, String name, List<String> pkgs) {
            this.id = id;
            this.name = name;
            if (pkgs != null) this.packages.addAll(pkgs);
        }

        /**
         * Spans are clamped, so for example 0 and 5 become 1×3. The anchor index is stored without
         * any check.
         */
        public FolderItem(String id, String name, int colSpan, int rowSpan, int anchorIndex, List<String> pkgs) {
            this(id, name, pkgs);
            this.colSpan = clampSpan(colSpan);
            this.rowSpan = clampSpan(rowSpan);
            this.anchorIndex = anchorIndex;
        }

        /**
         * Uses a multiplication sign, for example "2×3".
         */
        public String sizeLabel() {
            return colSpan + "×" + rowSpan;
        }

        /**
         * True when either span is above 1.
         */
        public boolean isLarge() {
            return colSpan > 1 || rowSpan > 1;
        }

        /** 大文件夹可直接显示的槽位数（格数-1，至少 1）；1×1 为 0。 */
        public int directSlotCount() {
            // Gives capacity minus 1 for multi-cell folders, e.g. 2×2 has capacity 4 and gives 3,
            // 1×2 gives 1, and 1×1 gives 0. For capacity 2 or more the max with 1 does not change
            // the result.
            int capacity = colSpan * rowSpan;
            return capacity <= 1 ? 0 : Math.max(1, capacity - 1);
        }

        /**
         * Spans are clamped again and empty package names are dropped. A hidden entry is written
         * only if it is also in packages, so serialising restores the subset rule even after
         * direct edits. An error while putting is swallowed and returns the object filled so far.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("name", name);
                o.put("colSpan", clampSpan(colSpan));
                o.put("rowSpan", clampSpan(rowSpan));
                o.put("sizeRev", sizeRev);
                o.put("anchorIndex", anchorIndex);
                o.put("smartSort", smartSort);
                JSONArray arr = new JSONArray();
                for (String p : packages) {
                    if (!TextUtils.isEmpty(p)) arr.put(p);
                }
                o.put("packages", arr);
                JSONArray hidden = new JSONArray();
                for (String p : hiddenFromDesktop) {
                    if (!TextUtils.isEmpty(p) && packages.contains(p)) hidden.put(p);
                }
                o.put("hiddenFromDesktop", hidden);
            } catch (Throwable ignored) {}
            return o;
        }

        /**
         * Missing fields get defaults: name "文件夹", spans 1, anchor -1, smartSort true, sizeRev 0.
         * A null object returns null, and callers skip it.
         */
        public static FolderItem fromJson(JSONObject o) {
            if (o == null) return null;
            String id = o.optString("id", "");
            String name = o.optString("name", "文件夹");
            int colSpan = clampSpan(o.optInt("colSpan", 1));
            int rowSpan = clampSpan(o.optInt("rowSpan", 1));
            int anchorIndex = o.optInt("anchorIndex", -1);
            boolean smartSort = o.optBoolean("smartSort", true);
            List<String> pkgs = new ArrayList<>();
            JSONArray arr = o.optJSONArray("packages");
            if (arr != null) {
                // A LinkedHashSet keeps the first occurrence in order, so [a, b, a, ""] becomes
                // [a, b].
                Set<String> dedup = new LinkedHashSet<>();
                for (int i = 0; i < arr.length(); i++) {
                    String p = arr.optString(i, "");
                    if (!TextUtils.isEmpty(p) && dedup.add(p)) pkgs.add(p);
                }
            }
            // A missing or empty id is replaced with "f_" plus the current milliseconds.
            FolderItem item = new FolderItem(TextUtils.isEmpty(id) ? "f_" + System.currentTimeMillis() : id,
                    name, colSpan, rowSpan, anchorIndex, pkgs);
            item.sizeRev = o.optInt("sizeRev", 0);
            item.smartSort = smartSort;
            // 没有 hiddenFromDesktop 字段时保持空。
            JSONArray hidden = o.optJSONArray("hiddenFromDesktop");
            if (hidden != null) {
                Set<String> hdedup = new LinkedHashSet<>();
                for (int i = 0; i < hidden.length(); i++) {
                    String p = hidden.optString(i, "");
                    // Checked against pkgs, so a hidden name not listed in packages is dropped;
                    // [x] hidden with packages [a] gives an empty hidden list.
                    if (!TextUtils.isEmpty(p) && pkgs.contains(p) && hdedup.add(p)) item.hiddenFromDesktop.add(p);
                }
            }
            return item;
        }
    }

    /**
     * Limits a span to 1..3, e.g. -2 gives 1, 7 gives 3, and 2 stays 2.
     */
    public static int clampSpan(int n) {
        if (n < 1) return 1;
        if (n > 3) return 3;
        return n;
    }

    // -------------------------------------------------------------------------
    // 微件侧
    // -------------------------------------------------------------------------

    /** 是否为模块 APP 自身的包名。 */
    public static boolean isFlipModPkg(String pkg) {
        // These two package names count as the module app. The result selects the read and write
        // path in readJson, the save methods and the sync.
        return "cn.zeldati.mixflipmod".equals(pkg)
                || "io.github.aragamiz.mixflipmod_os4".equals(pkg);
    }

    public static final String PREF_KEY_DESKTOP_FOLDERS_TS = "flipextra_desktop_folders_ts";

    /**
     * Any key other than the widget key maps to the desktop timestamp key. Every caller shown
     * passes one of the two JSON keys.
     */
    private static String tsKeyFor(String key) {
        return PREF_KEY_WIDGET_FOLDER.equals(key) ? PREF_KEY_WIDGET_FOLDER_TS : PREF_KEY_DESKTOP_FOLDERS_TS;
    }

    /**
     * Null, empty, non-numeric or overflowing text gives 0, and surrounding spaces are trimmed, so
     * " 42 " gives 42.
     */
    private static long parseLongSafe(String s) {
        if (TextUtils.isEmpty(s)) return 0L;
        try {
            return Long.parseLong(s.trim());
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * 把 JSON 及其时间戳写到本地 flipextra_mirror（需已解锁）。
     */
    private static void saveLocalMirror(Context context, String key, String json) {
        // Passing -1 selects the branch without a hint, which stamps the write with the latest of
        // the current time and the stored stamps.
        saveLocalMirror(context, key, json, -1L);
    }

    private static void saveLocalMirror(Context context, String key, String json, long tsHint) {
        // Writes nothing without a context or before unlock; the value then lives only in whatever
        // static cache the caller set.
        if (context == null || !isUserUnlockedSafe(context)) return;
        try {
            android.content.SharedPreferences sp =
                    context.getSharedPreferences("flipextra_mirror", Context.MODE_PRIVATE);
            String tsKey = tsKeyFor(key);
            long mirrorTs = parseLongSafe(sp.getString(tsKey, "0"));
            long xTs = parseLongSafe(XposedCompat.getString(tsKey, "0"));
            long ts;
            // With a hint, the stored stamp never moves backwards: a hint of 900 over a mirror
            // stamp of 1200 keeps 1200. Without a hint, the stamp is the latest of now, the mirror
            // stamp and the XposedCompat stamp, so a local edit is never stamped older than the
            // remote copy.
            if (tsHint > 0) {
                ts = Math.max(tsHint, mirrorTs);
            } else {
                long now = System.currentTimeMillis();
                ts = Math.max(now, Math.max(mirrorTs, xTs));
            }
            // The JSON and its stamp go into one edit and one commit, so the file does not hold
            // one without the other.
            sp.edit().putString(key, json).putString(tsKey, String.valueOf(ts)).commit();
        } catch (Throwable ignored) {}
    }

    /**
     * 读某个 key 的 JSON 数据：
     *
     *  1. 静态缓存命中直接返回。
     *  2. 模块 APP 进程：依次读本地 flipextra_folders、远程 SP、{@link #PREF_NAME}。
     *  3. 其余：读本地 mirror；mirror 不可用时置 sMirrorUnavailableAtLoad 并直接返回 XposedCompat 的值；
     *     否则按 *_ts 仲裁 mirror 与 XposedCompat，较新的远程值会回写 mirror。
     */
    private static String readJson(Context context, String key) {
        // The static caches take priority over every store. They are set by saves, broadcasts and
        // the sync, and only the desktop and auto-fill caches are ever reset to null, by
        // consumeNeedsUnlockReload.
        if (PREF_KEY_WIDGET_FOLDER.equals(key) && sCachedWidgetJson != null) return sCachedWidgetJson;
        if (PREF_KEY_DESKTOP_FOLDERS.equals(key) && sCachedDesktopJson != null) return sCachedDesktopJson;

        // The module app process tries its own stores in a fixed order and returns the first
        // non-null value, without comparing timestamps.
        if (context != null && isFlipModPkg(context.getPackageName())) {
            try {
                android.content.SharedPreferences folders =
                        context.getSharedPreferences("flipextra_folders", Context.MODE_PRIVATE);
                String j = folders.getString(key, null);
                if (j != null) return j;
            } catch (Throwable ignored) {}
            try {
                SharedPreferences remote = ExtraPrefsUI.getRemotePrefs();
                if (remote != null) {
                    String remoteJson = remote.getString(key, null);
                    if (remoteJson != null) return remoteJson;
                }
            } catch (Throwable ignored) {}
            try {
                android.content.SharedPreferences own = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                String j = own.getString(key, null);
                if (j != null) return j;
            } catch (Throwable ignored) {}
        }

        // 本地 mirror 与 XposedCompat 都读，用 *_ts 仲裁新旧。
        String mirrorJson = null;
        long mirrorTs = 0, xTs = 0;
        boolean mirrorOk = false;
        // The mirror is read only after unlock. mirrorOk stays false if that check fails, if there
        // is no context, or if the read throws.
        if (context != null && isUserUnlockedSafe(context)) {
            try {
                android.content.SharedPreferences mirror =
                        context.getSharedPreferences("flipextra_mirror", Context.MODE_PRIVATE);
                mirrorJson = mirror.getString(key, null);
                mirrorTs = parseLongSafe(mirror.getString(tsKeyFor(key), "0"));
                mirrorOk = true;
            } catch (Throwable ignored) {}
        }
        // Without the mirror, the XposedCompat value is returned unmerged and not saved. The flag
        // is process-wide, set for widget reads as well, and makes loadDesktopFolders skip
        // caching.
        if (!mirrorOk) {
            sMirrorUnavailableAtLoad = true;
            return XposedCompat.getString(key, null);
        }
        String xJson = XposedCompat.getString(key, null);
        xTs = parseLongSafe(XposedCompat.getString(tsKeyFor(key), "0"));

        // The remote copy wins when it has content and either the mirror has no JSON or the remote
        // stamp is strictly newer. For example, mirror 1000 and remote 1000 keeps the mirror copy.
        if (!TextUtils.isEmpty(xJson) && (mirrorJson == null || xTs > mirrorTs)) {
            // 远程较新（或 mirror 为空）→ 回写 mirror。桌面文件夹合并时保留 mirror 里的尺寸/锚点。
            if (PREF_KEY_DESKTOP_FOLDERS.equals(key)) {
                // Keeps the mirror's anchors and sizes where the remote sizeRev is not higher, so
                // a position changed in this process is not lost to a remote copy with a newer
                // stamp.
                xJson = mergePreservingDesktopPositionsFromRaw(mirrorJson, xJson);
            }
            // A remote stamp of 0 is replaced by the current time, so the mirror copy counts as
            // current from then on.
            saveLocalMirror(context, key, xJson, xTs > 0 ? xTs : System.currentTimeMillis());
            return xJson;
        }
        // Falls back to the remote JSON only when the mirror has none; both can be null, and
        // callers then use their defaults.
        return mirrorJson != null ? mirrorJson : xJson;
    }

    /**
     * 检查包名是否仍已安装。
     * 用于把已卸载的包从配置里抹掉，避免显示空 tile。
     */
    public static boolean isPackageInstalled(Context ctx, String pkg) {
        // A null context or an empty name counts as not installed.
        if (ctx == null || TextUtils.isEmpty(pkg)) return false;
        try {
            android.content.pm.PackageManager pm = ctx.getPackageManager();
            // A missing PackageManager counts as installed, so pruning removes nothing.
            if (pm == null) return true;
            // 0 flag 即可——仅查是否存在
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException nf) {
            return false;
        } catch (Throwable ignored) {
            // 其它异常保守判为已安装，避免误删。
            return true;
        }
    }

    /**
     * 从 folder.packages / hiddenFromDesktop 中剔除已卸载的包。返回 true 表示有裁剪。
     */
    public static boolean pruneUninstalledFromFolder(Context ctx, FolderItem f) {
        // Walks backwards so that removing index i does not shift the entries still to be checked.
        if (ctx == null || f == null) return false;
        boolean changed = false;
        for (int i = f.packages.size() - 1; i >= 0; i--) {
            if (!isPackageInstalled(ctx, f.packages.get(i))) {
                f.packages.remove(i);
                changed = true;
            }
        }
        for (int i = f.hiddenFromDesktop.size() - 1; i >= 0; i--) {
            String p = f.hiddenFromDesktop.get(i);
            // Runs after the packages pass, so a hidden entry whose package was just removed is
            // dropped as well, which keeps hidden a subset of packages.
            if (!f.packages.contains(p) || !isPackageInstalled(ctx, p)) {
                f.hiddenFromDesktop.remove(i);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The pruned and trimmed result is not written back. Empty, unparsable or fully pruned data
     * gives a 2×3 default folder with id widget_default, filled by pickDefaultInstalledApps, and
     * that list can be empty.
     */
    public static FolderItem loadWidgetFolder(Context context) {
        String json = readJson(context, PREF_KEY_WIDGET_FOLDER);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject o = new JSONObject(json);
                FolderItem item = FolderItem.fromJson(o);
                if (item != null) {
                    pruneUninstalledFromFolder(context, item);
                    if (!item.packages.isEmpty()) {
                        // Keeps the first 9 packages in stored order.
                        trimToMax(item.packages, MAX_WIDGET_APPS);
                        return item;
                    }
                    // 裁剪后为空——走下面的默认填充。
                }
            } catch (Throwable t) {
                Log.w(TAG, "parse widget folder failed", t);
            }
        }
        List<String> defaults = pickDefaultInstalledApps(context, MAX_WIDGET_APPS);
        return new FolderItem("widget_default", "常用应用", 2, 3, -1, defaults);
    }

    public static void saveWidgetFolder(Context context, FolderItem item) {
        if (context == null || item == null) return;
        // Trims the caller's own list in place before serialising.
        trimToMax(item.packages, MAX_WIDGET_APPS);
        String json = item.toJson().toString();
        // The cache is set before any write, so readJson in this process returns the new value at
        // once, even if every write fails.
        sCachedWidgetJson = json;
        if (isFlipModPkg(context.getPackageName())) {
            // The same stamp goes into the stored *_ts key and the broadcast extra, so a
            // receiver's mirror stamp matches the writer's.
            long ts = System.currentTimeMillis();
            writeFlipModPref(context, PREF_KEY_WIDGET_FOLDER, json, ts);
            // A desktop stamp of 0 together with null desktop JSON means the broadcast carries
            // only the widget part.
            broadcastChange(context, json, null, ts, 0L);
        } else {
            // 非模块 APP 进程：只写本地 mirror。
            saveLocalMirror(context, PREF_KEY_WIDGET_FOLDER, json);
        }
    }

    // -------------------------------------------------------------------------
    // 桌面侧
    // -------------------------------------------------------------------------

    public static List<FolderItem> loadDesktopFolders(Context context) {
        // 进程级缓存命中：直接 copy 返回，跳过 JSON 解析。
        List<FolderItem> cached = sParsedDesktopFolders;
        // The returned list is a new ArrayList, but its FolderItem objects are the cached
        // instances, so changing an item changes the cache until it is invalidated.
        if (cached != null) return new ArrayList<>(cached);

        List<FolderItem> list = new ArrayList<>();
        java.util.Map<String, FolderItem> idMap = new java.util.HashMap<>();
        String json = readJson(context, PREF_KEY_DESKTOP_FOLDERS);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    FolderItem it = FolderItem.fromJson(arr.optJSONObject(i));
                    if (it != null) {
                        // 裁剪已卸载的包；这里不回写。
                        pruneUninstalledFromFolder(context, it);
                        // 裁剪后为空的文件夹直接跳过。
                        if (!it.packages.isEmpty()) {
                            list.add(it);
                            // When two folders share an id, the later one replaces the earlier in
                            // the map, but both stay in the list.
                            idMap.put(it.id, it);
                        }
                    }
                }
            } catch (Throwable t) {
                // A malformed string gives an empty list, which is still cached when the mirror
                // was available.
                Log.w(TAG, "parse desktop folders failed", t);
            }
        }
        // mirror 不可用时读到的可能不完整，不缓存，等解锁后重读。
        if (!sMirrorUnavailableAtLoad) {
            sParsedDesktopFolders = list;
            sDesktopFolderById = idMap;
        }
        return new ArrayList<>(list);
    }

    /**
     * Folders without packages are dropped from both the JSON and the caches. The objects passed
     * in become the cached instances, so later changes to them show up in loads.
     */
    public static void saveDesktopFolders(Context context, List<FolderItem> folders) {
        if (context == null) return;
        JSONArray arr = new JSONArray();
        List<FolderItem> parsed = new ArrayList<>();
        java.util.Map<String, FolderItem> idMap = new java.util.HashMap<>();
        if (folders != null) {
            for (FolderItem f : folders) {
                if (f == null || f.packages.isEmpty()) continue;
                arr.put(f.toJson());
                parsed.add(f);
                idMap.put(f.id, f);
            }
        }
        String json = arr.toString();
        // All three caches are set together, so loadDesktopFolders and findDesktopFolderFast
        // reflect this save without reparsing.
        sCachedDesktopJson = json;
        sParsedDesktopFolders = parsed;
        sDesktopFolderById = idMap;
        if (isFlipModPkg(context.getPackageName())) {
            long ts = System.currentTimeMillis();
            writeFlipModPref(context, PREF_KEY_DESKTOP_FOLDERS, json, ts);
            // A widget stamp of 0 together with null widget JSON means only desktop extras are
            // sent.
            broadcastChange(context, null, json, 0L, ts);
        } else {
            saveLocalMirror(context, PREF_KEY_DESKTOP_FOLDERS, json);
        }
    }

    /**
     * 把文件夹 JSON + 对应时间戳同时写到远程 SP 和本地 flipextra_folders。
     */
    private static void writeFlipModPref(Context context, String key, String json, long ts) {
        // The remote write uses apply, which is asynchronous, and the local write uses commit. A
        // failure in one is logged and does not stop the other.
        String tsKey = tsKeyFor(key);
        String tsStr = String.valueOf(ts);
        // 远程 SP
        try {
            android.content.SharedPreferences remote = ExtraPrefsUI.getRemotePrefs();
            if (remote != null) {
                remote.edit().putString(key, json).putString(tsKey, tsStr).apply();
            }
        } catch (Throwable t) {
            Log.w(TAG, "write remoteSp failed", t);
        }
        // 本地 flipextra_folders
        try {
            context.getSharedPreferences("flipextra_folders", Context.MODE_PRIVATE)
                    .edit().putString(key, json).putString(tsKey, tsStr).commit();
        } catch (Throwable t) {
            Log.w(TAG, "write local flipextra_folders failed", t);
        }
    }

    /**
     * Matches by id, replaces the first match, then saves the whole list; with no match nothing is
     * saved. patch.id must not be null.
     */
    public static void updateDesktopFolderInPlace(Context context, FolderItem patch) {
        if (context == null || patch == null) return;
        List<FolderItem> list = loadDesktopFolders(context);
        for (int i = 0; i < list.size(); i++) {
            FolderItem cur = list.get(i);
            if (patch.id.equals(cur.id)) {
                // Replacing the element keeps the folder's position in the list, which sets its
                // place in the saved JSON array.
                list.set(i, patch);
                saveDesktopFolders(context, list);
                return;
            }
        }
    }

    // -------------------------------------------------------------------------
    // 共享 helper
    // -------------------------------------------------------------------------

    /**
     * 把新 JSON 通过 {@code ACTION_FOLDERS_CHANGED} 广播给 fliphome；非 null 的一项带当前时间戳。
     */
    public static void broadcastChange(Context context, String widgetJson, String desktopJson) {
        // Only a non-null part gets the current time; a null part gets 0, which the full overload
        // leaves out.
        long nowTs = System.currentTimeMillis();
        broadcastChange(context, widgetJson, desktopJson,
                widgetJson != null ? nowTs : 0L,
                desktopJson != null ? nowTs : 0L);
    }

    /** 带时间戳的广播：接收端按 ts 比对，避免旧快照盖新值。 */
    public static void broadcastChange(Context context, String widgetJson, String desktopJson,
                                          long widgetTs, long desktopTs) {
        try {
            android.content.Intent intent = new android.content.Intent(ACTION_FOLDERS_CHANGED);
            // 显式发给 fliphome。
            intent.setPackage("com.miui.fliphome");
            if (widgetJson != null) {
                intent.putExtra(EXTRA_WIDGET_JSON, widgetJson);
                // A stamp of 0 or less is not sent, so the receiver falls back to its own clock
                // for that part.
                if (widgetTs > 0) intent.putExtra(EXTRA_WIDGET_TS, widgetTs);
            }
            if (desktopJson != null) {
                intent.putExtra(EXTRA_DESKTOP_JSON, desktopJson);
                if (desktopTs > 0) intent.putExtra(EXTRA_DESKTOP_TS, desktopTs);
            }
            context.sendBroadcast(intent);
        } catch (Throwable t) {
            Log.w(TAG, "broadcastChange failed", t);
        }
    }

    public static boolean isVirtualFolderPkg(String pkg) {
        return pkg != null && pkg.startsWith(DESKTOP_FOLDER_PKG_PREFIX);
    }

    /**
     * The prefix followed by "f_12" gives "f_12"; any input without the prefix, including null,
     * gives null.
     */
    public static String folderIdFromPkg(String pkg) {
        if (!isVirtualFolderPkg(pkg)) return null;
        return pkg.substring(DESKTOP_FOLDER_PKG_PREFIX.length());
    }

    /**
     * The inverse of folderIdFromPkg: for a package p that has the prefix,
     * pkgFromFolderId(folderIdFromPkg(p)) returns p.
     */
    public static String pkgFromFolderId(String folderId) {
        return DESKTOP_FOLDER_PKG_PREFIX + folderId;
    }

    /**
     * Removes from the end and keeps the first max entries, e.g. max 9 over 12 packages drops the
     * last 3.
     */
    private static void trimToMax(List<String> packages, int max) {
        while (packages.size() > max) {
            packages.remove(packages.size() - 1);
        }
    }

    /**
     * A candidate counts only if the package manager returns a launch intent for it, and
     * candidates are taken in list order until max is reached.
     */
    private static List<String> pickDefaultInstalledApps(Context context, int max) {
        List<String> picked = new ArrayList<>();
        if (context == null) return picked;
        android.content.pm.PackageManager pm = context.getPackageManager();
        for (String candidate : DEFAULT_WIDGET_CANDIDATES) {
            if (picked.size() >= max) break;
            try {
                android.content.Intent probe = pm.getLaunchIntentForPackage(candidate);
                if (probe != null) picked.add(candidate);
            } catch (Throwable ignored) {}
        }
        // 候选不足 4 个时用启动器应用补齐。
        if (picked.size() < 4) {
            // With fewer than 4 candidates, launcher activities fill the list up to max, skipping
            // duplicates and the package the broadcasts here are sent to.
            try {
                android.content.Intent main = new android.content.Intent(android.content.Intent.ACTION_MAIN);
                main.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
                List<android.content.pm.ResolveInfo> ris = pm.queryIntentActivities(main, 0);
                for (android.content.pm.ResolveInfo ri : ris) {
                    if (picked.size() >= max) break;
                    String p = ri.activityInfo != null ? ri.activityInfo.packageName : null;
                    if (p != null && !picked.contains(p)
                            && !"com.miui.fliphome".equals(p)) {
                        picked.add(p);
                    }
                }
            } catch (Throwable ignored) {}
        }
        return picked;
    }

    public static Drawable loadAppIcon(Context context, String pkg) {
        if (context == null || TextUtils.isEmpty(pkg)) return null;
        // The first load returns the same drawable that is cached. Later hits return new instances
        // through ConstantState where one exists.
        final Drawable cached = sIconCache.get(pkg);
        if (cached != null) {
            // 有 ConstantState 时返回新实例，避免多处共用同一 Drawable 的状态。
            Drawable.ConstantState cs = cached.getConstantState();
            return cs != null ? cs.newDrawable(context.getResources()) : cached;
        }
        try {
            android.content.pm.PackageManager pm = context.getPackageManager();
            Drawable d = pm.getApplicationIcon(pkg);
            if (d != null) sIconCache.put(pkg, d);
            return d;
        } catch (Throwable t) {
            return null;
        }
    }

    public static String loadAppLabel(Context context, String pkg) {
        // A null package gives "" and an empty one gives itself. Failures and empty labels return
        // the package name without caching it, so the lookup is tried again on the next call.
        if (context == null || TextUtils.isEmpty(pkg)) return pkg == null ? "" : pkg;
        final String cached = sLabelCache.get(pkg);
        if (cached != null) return cached;
        try {
            android.content.pm.PackageManager pm = context.getPackageManager();
            android.content.pm.ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            CharSequence label = pm.getApplicationLabel(info);
            if (!TextUtils.isEmpty(label)) {
                String s = label.toString();
                sLabelCache.put(pkg, s);
                return s;
            }
        } catch (Throwable ignored) {}
        return pkg;
    }

    public static boolean launchApp(Context context, String pkg) {
        if (context == null || TextUtils.isEmpty(pkg)) return false;
        try {
            android.content.pm.PackageManager pm = context.getPackageManager();
            android.content.Intent launch = pm.getLaunchIntentForPackage(pkg);
            if (launch == null) return false;
            // NEW_TASK lets a context that is not an Activity start the launch intent.
            launch.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                    | android.content.Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(launch);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "launchApp failed: " + pkg, t);
            return false;
        }
    }

    // ===== 智能排序 =====
    // 用户每点一次文件夹里的 App → 该 App 计数 +1，并按频率从高到低重排。计数存 flipextra_smart_usage。
    private static final String SP_NAME = "flipextra_smart_usage";
    /** 记录一次启动计数；返回 true 表示实际触发了重排并回写（widgetFolder=true → 写 widget，false → 写 desktop）。 */
    public static boolean recordSmartLaunch(Context context, FolderItem folder, boolean widgetFolder, String pkg) {
        // Counters are stored under cnt_<folder id>_<package> and ts_<folder id>_<package>, so the
        // same app has separate counts in each folder.
        if (context == null || folder == null || TextUtils.isEmpty(pkg)) return false;
        if (!folder.smartSort) return false;  // 智能排序关闭时不计次
        try {
            android.content.SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            String key = "cnt_" + folder.id + "_" + pkg;
            int prevCount = sp.getInt(key, 0);
            int newCount = prevCount + 1;
            // apply is asynchronous, but the comparator reads the same SharedPreferences object,
            // whose in-memory values already include this edit.
            long ts = System.currentTimeMillis();
            // 同时写时间戳：计数打平时最近点击的排前面。
            sp.edit()
                    .putInt(key, newCount)
                    .putLong("ts_" + folder.id + "_" + pkg, ts)
                    .apply();

            // 按次数 desc、相同按 ts desc、再按原顺序重排；用快照判断顺序是否变化。
            java.util.List<String> snapshot = new java.util.ArrayList<>(folder.packages);
            // Sorts by count descending, then by latest click, then by the earlier order. For
            // example, counts a=3, b=5, c=3, with c clicked after a, give b, c, a.
            java.util.Comparator<String> cmp = (x, y) -> {
                int cx = sp.getInt("cnt_" + folder.id + "_" + x, 0);
                int cy = sp.getInt("cnt_" + folder.id + "_" + y, 0);
                if (cx != cy) return Integer.compare(cy, cx);
                long tx = sp.getLong("ts_" + folder.id + "_" + x, 0L);
                long ty = sp.getLong("ts_" + folder.id + "_" + y, 0L);
                if (tx != ty) return Long.compare(ty, tx);
                return Integer.compare(snapshot.indexOf(x), snapshot.indexOf(y));
            };
            folder.packages.sort(cmp);
            // When the order does not change, nothing is saved, although the count and time are
            // still recorded.
            boolean orderChanged = !snapshot.equals(folder.packages);

            if (orderChanged) {
                // A desktop folder saves only if its id is still in the loaded list, through
                // updateDesktopFolderInPlace.
                if (widgetFolder) saveWidgetFolder(context, folder);
                else updateDesktopFolderInPlace(context, folder);
            }
            return orderChanged;
        } catch (Throwable t) {
            Log.w(TAG, "recordSmartLaunch failed", t);
            return false;
        }
    }

    // ===== 外屏桌面包名缓存 =====

    /**
     * 缓存外屏桌面包列表，并广播给两个可能的模块 APP 包。
     */
    public static void reportOuterDesktopPackages(Context context, java.util.Set<String> pkgs) {
        // The cache is replaced by a copy. One broadcast goes to each module package, and a
        // failure for one does not stop the other.
        if (context == null || pkgs == null) return;
        sCachedOuterDesktopPkgs = new java.util.LinkedHashSet<>(pkgs);
        java.util.ArrayList<String> asList = new java.util.ArrayList<>(pkgs);
        for (String b : new String[]{"io.github.aragamiz.mixflipmod_os4", "cn.zeldati.mixflipmod"}) {
            try {
                android.content.Intent i = new android.content.Intent(ACTION_OUTER_DESKTOP_PKGS);
                i.setPackage(b);
                i.putStringArrayListExtra(EXTRA_OUTER_PKGS, asList);
                context.sendBroadcast(i);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * 模块 APP 收到外屏桌面包名后，更新缓存并持久化到 `flipextra_folders`。
     */
    public static void saveOuterDesktopPackagesInFlipMod(Context context, java.util.List<String> pkgs) {
        if (context == null || pkgs == null) return;
        sCachedOuterDesktopPkgs = new java.util.LinkedHashSet<>(pkgs);
        try {
            context.getSharedPreferences("flipextra_folders", Context.MODE_PRIVATE)
                    .edit().putStringSet("outer_desktop_pkgs", new java.util.LinkedHashSet<>(pkgs)).apply();
        } catch (Throwable ignored) {}
    }

    /** 读外屏包名列表，无则返回空集合。 */
    public static java.util.Set<String> loadOuterDesktopPackages(Context context) {
        // A non-empty cache wins. An empty cache, including after an empty report, falls through
        // to flipextra_folders. Both paths return new sets, so callers cannot change the cache.
        if (!sCachedOuterDesktopPkgs.isEmpty()) return new java.util.LinkedHashSet<>(sCachedOuterDesktopPkgs);
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        try {
            if (context == null) return out;
            android.content.SharedPreferences sp = context.getSharedPreferences("flipextra_folders", Context.MODE_PRIVATE);
            java.util.Set<String> set = sp.getStringSet("outer_desktop_pkgs", null);
            if (set != null) out.addAll(set);
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * 发 ACTION_REQUEST_OUTER_PKGS 广播，请求 fliphome 立即上报外屏列表。
     */
    public static void requestOuterDesktopPackagesFromFlipHome(Context context) {
        if (context == null) return;
        try {
            android.content.Intent i = new android.content.Intent(ACTION_REQUEST_OUTER_PKGS);
            i.setPackage("com.miui.fliphome");
            context.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    // ===== 桌面文件夹图标渲染 =====

    public static Drawable renderDesktopFolderIcon(Context context, FlipFolderStore.FolderItem folder, int sizePx, boolean pressed) {
        // Draws a rounded tile inset by 1px with a corner radius of 24% of sizePx, then a border;
        // pressed selects other fill and border colours.
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(pressed ? 0x7834363E : 0x9AF0F3F8);
        float r = sizePx * 0.24f;
        RectF rect = new RectF(1, 1, sizePx - 1, sizePx - 1);
        canvas.drawRoundRect(rect, r, r, bg);

        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        // The border width scales with size but is at least 1.5px.
        stroke.setStrokeWidth(Math.max(1.5f, sizePx * 0.015f));
        stroke.setColor(pressed ? 0x55FFFFFF : 0x44000000);
        canvas.drawRoundRect(rect, r, r, stroke);

        // A null folder gives a count of 0, so the loop below never reads its packages.
        int count = folder == null ? 0 : folder.packages.size();
        // Up to 4 icons use a 2×2 grid and more use 3×3, so icons past the ninth are not drawn. At
        // size 100 with the 2×2 grid, padding is 14, gap 8, and cell (100-28-8)/2 = 32.
        int grid = count <= 4 ? 2 : 3;
        float padding = sizePx * (grid == 2 ? 0.14f : 0.12f);
        float gap = sizePx * (grid == 2 ? 0.08f : 0.055f);
        float cell = (sizePx - padding * 2 - gap * (grid - 1)) / grid;

        int cap = grid * grid;
        for (int i = 0; i < Math.min(cap, count); i++) {
            Drawable icon = loadAppIcon(context, folder.packages.get(i));
            // A missing icon leaves its cell empty, and the following icons keep their grid
            // positions.
            if (icon == null) continue;
            int row = i / grid;
            int col = i % grid;
            float x = padding + col * (cell + gap);
            float y = padding + row * (cell + gap);
            drawRoundedDrawable(canvas, icon, x, y, cell, cell * 0.24f);
        }
        // Needs a non-null context here for its resources.
        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * Renders a 260×380 preview of the current widget folder to a fixed cache file, overwriting it
     * on every call. Returns the file's path, or "" for a null context or any failure.
     */
    public static String ensureWidgetPreviewPng(Context context) {
        if (context == null) return "";
        File out = new File(context.getCacheDir(), "flipextra_folder_preview.png");
        try {
            Bitmap bmp = Bitmap.createBitmap(260, 380, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xD8FFFFFF);
            canvas.drawRoundRect(new RectF(0, 0, 260, 380), 44, 44, paint);

            FlipFolderStore.FolderItem folder = loadWidgetFolder(context);
            // The first five packages sit in two columns of 97px icons on a 115px pitch. Index 4
            // is row 2, column 0, at x 24 and y 26+230 = 256.
            for (int i = 0; i < 5 && i < folder.packages.size(); i++) {
                Drawable icon = loadAppIcon(context, folder.packages.get(i));
                if (icon == null) continue;
                int row = i / 2;
                int col = i % 2;
                float size = 97;
                float x = 24 + col * 115;
                float y = 26 + row * 115;
                drawRoundedDrawable(canvas, icon, x, y, size, size * 0.24f);
            }

            // Packages at indexes 5..8 go into a small 2×2 tile at (139, 256), which is the slot
            // to the right of index 4. Padding is 11.64, gap 7.76, and cell (97-23.28-7.76)/2 ≈
            // 32.98.
            float smallSize = 97;
            float x = 139;
            float y = 256;
            paint.setColor(0x1F000000);
            canvas.drawRoundRect(new RectF(x, y, x + smallSize, y + smallSize), smallSize * 0.24f, smallSize * 0.24f, paint);
            float padding = smallSize * 0.12f;
            float gap = smallSize * 0.08f;
            float cell = (smallSize - padding * 2 - gap) / 2f;
            for (int i = 0; i < 4; i++) {
                int packageIndex = i + 5;
                if (packageIndex >= folder.packages.size()) break;
                Drawable icon = loadAppIcon(context, folder.packages.get(packageIndex));
                if (icon == null) continue;
                drawRoundedDrawable(canvas, icon,
                        x + padding + (i % 2) * (cell + gap),
                        y + padding + (i / 2) * (cell + gap),
                        cell,
                        cell * 0.24f);
            }

            // try-with-resources closes the stream even when compress throws.
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
            }
            bmp.recycle();
            return out.getAbsolutePath();
        } catch (Throwable t) {
            Log.w(TAG, "ensureWidgetPreviewPng failed", t);
            return "";
        }
    }

    /** 把图标按圆角裁剪后画到 canvas。 */
    public static void drawRoundedDrawable(Canvas canvas, Drawable d, float x, float y, float size, float radius) {
        // save and restore limit the clip to this icon, so later drawing on the canvas is not
        // clipped. The bounds are rounded to whole pixels while the clip uses the exact float
        // rectangle, and the drawable keeps these bounds afterwards.
        canvas.save();
        Path clip = new Path();
        RectF frag = new RectF(x, y, x + size, y + size);
        clip.addRoundRect(frag, radius, radius, android.graphics.Path.Direction.CW);
        canvas.clipPath(clip);
        d.setBounds(Math.round(x), Math.round(y), Math.round(x + size), Math.round(y + size));
        d.draw(canvas);
        canvas.restore();
    }

    // ===== 桌面文件夹合并 =====
    // 以 incoming JSON 的文件夹列表和内容为准；本地同 id 文件夹有锚点而 incoming 没有时保留本地锚点，
    // incoming.sizeRev 不大于本地时保留本地的 colSpan/rowSpan/sizeRev。
    private static String mergePreservingDesktopPositions(Context context, String incomingJson) {
        try {
            // The local base is the pruned list from loadDesktopFolders, coming from the cache or
            // storage. Any error returns the incoming JSON unchanged.
            List<FolderItem> local = loadDesktopFolders(context);
            return mergePreservingDesktopPositionsFromList(local, incomingJson);
        } catch (Throwable ignored) {
            return incomingJson;
        }
    }

    /** 同 mergePreservingDesktopPositions，但本地基准直接从 raw JSON 解析。 */
    private static String mergePreservingDesktopPositionsFromRaw(String localRawJson, String incomingJson) {
        // With no local JSON, the incoming string is returned as it is, without being parsed or
        // normalised.
        if (TextUtils.isEmpty(localRawJson)) return incomingJson;
        try {
            List<FolderItem> localList = new ArrayList<>();
            JSONArray larr = new JSONArray(localRawJson);
            for (int i = 0; i < larr.length(); i++) {
                FlipFolderStore.FolderItem it = FlipFolderStore.FolderItem.fromJson(larr.optJSONObject(i));
                // Local folders without packages are left out of the base, so they cannot supply
                // anchors or sizes.
                if (it != null && !it.packages.isEmpty()) localList.add(it);
            }
            return mergePreservingDesktopPositionsFromList(localList, incomingJson);
        } catch (Throwable ignored) {
            return incomingJson;
        }
    }

    private static String mergePreservingDesktopPositionsFromList(List<FlipFolderStore.FolderItem> local, String incomingJson) {
        try {
            // The incoming list decides which folders exist, their order and their packages;
            // folders found only locally are dropped from the output.
            if (local == null || local.isEmpty()) return incomingJson;
            java.util.Map<String, FlipFolderStore.FolderItem> localById = new java.util.HashMap<>();
            // If local ids repeat, the last folder with that id is the one used.
            for (FlipFolderStore.FolderItem it : local) localById.put(it.id, it);

            JSONArray arr = new JSONArray(incomingJson);
            JSONArray out = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                FlipFolderStore.FolderItem incoming = FlipFolderStore.FolderItem.fromJson(arr.optJSONObject(i));
                if (incoming == null || incoming.packages.isEmpty()) continue;
                FlipFolderStore.FolderItem saved = localById.get(incoming.id);
                if (saved != null) {
                    // The anchor is kept only when local has one and incoming does not: saved 5
                    // with incoming -1 gives 5, while an incoming 2 stays 2.
                    if (saved.anchorIndex >= 0 && incoming.anchorIndex < 0) {
                        incoming.anchorIndex = saved.anchorIndex;
                    }
                    // A tie keeps the local size: local 2×2 rev 3 with incoming 1×1 rev 3 gives
                    // 2×2 rev 3, but incoming rev 4 keeps 1×1 rev 4.
                    if (incoming.sizeRev <= saved.sizeRev) {
                        incoming.colSpan = saved.colSpan;
                        incoming.rowSpan = saved.rowSpan;
                        incoming.sizeRev = saved.sizeRev;
                    }
                }
                // Re-serialising through toJson normalises every folder, with clamped spans, no
                // duplicate packages and hidden entries limited to packages, even when nothing was
                // merged.
                out.put(incoming.toJson());
            }
            return out.toString();
        } catch (Throwable ignored) {
            // A parse error in the incoming array returns it unchanged, so the caller stores the
            // unmerged string.
            return incomingJson;
        }
    }

}

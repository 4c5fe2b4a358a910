/*
 * Adds user-defined virtual folders to the host launcher's outer-screen app grid. install arms
 * hooks on the adapter, the app item view, the view holder and activity touch dispatch.
 * onShowAppList is the central point: it caches the host's real shortcut list in
 * sLastRawShortcutList, and foldShortcuts rewrites that list by dropping hidden apps, pulling
 * side-filler apps into sSideFillerApps and inserting folder placeholders at their anchors. The
 * span lookup hook, the bindItem hook and the click hooks then read this shared static state to
 * size, draw and open folders. Drag, resize and side-menu actions update the raw list, the folder
 * store and the presenter, then call back into onShowAppList through refreshAdapter or
 * reloadDesktopApps.
 */
package com.valvidex.flipextra;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 外屏桌面文件夹：把虚拟文件夹 shortcut 插入 FlipHome 主桌面列表，
 * 并处理多列渲染、拖拽排序、侧栏填充与长按缩放。
 */
public final class FlipDesktopFolderHook {

    private static final String TAG = "FlipExtra/DesktopFolder";
    /**
     * Host class names are resolved through the launcher's class loader. If a class is missing,
     * the hook group that needs it logs a warning and is skipped, and the other groups stay armed.
     */
    private static final String CLS_ADAPTER = "com.miui.fliphome.adapter.FlipLauncherAdapter";
    private static final String CLS_VIEW_HOLDER = CLS_ADAPTER + "$FlipLauncherViewHolder";
    private static final String CLS_APP_ITEM = "com.miui.fliphome.view.LauncherAppItem";
    private static final String CLS_SHORTCUT_INFO = "com.miui.fliphome.shortcut.ShortcutInfo";
    private static final String CLS_COMPONENT_KEY = "com.miui.fliphome.shortcut.ComponentKey";
    /**
     * Tags the outermost view this class injects into a folder item. With this tag, a single
     * findViewById plus removeView clears an earlier large-folder render before the item is
     * rebound.
     */
    private static final int LARGE_FOLDER_VIEW_ID = 1598834262;
    private static final int LARGE_FOLDER_BOX_ID = 1598834242; // 带侧栏时大文件夹左侧的方框
    /**
     * Id of the resize overlay on the window root. showResizeOverlay removes any view that already
     * has this id first, so a root holds at most one overlay.
     */
    private static final int RESIZE_OVERLAY_ID = 1599230810;
    /** 侧栏长按的操作面板（移到下方一行 / 移除 / 应用信息） */
    private static final int SIDE_MENU_OVERLAY_ID = 1599294798;

    /** 大文件夹 id → 其右侧侧栏填充的应用 shortcut */
    private static final Map<String, List<Object>> sSideFillerApps = new HashMap<>();

    /**
     * The adapter seen by the latest onShowAppList call, held weakly so the hooks don't keep a
     * destroyed launcher alive. Every static helper that needs the adapter reads it here and
     * returns quietly once it has been collected.
     */
    private static WeakReference<Object> sAdapterRef;
    /**
     * The open resize overlay, if any. dismissResizeOverlay uses it to close the overlay when a
     * drag or selection starts.
     */
    private static WeakReference<View> sActiveResizeBackdropRef;
    /**
     * Copy of the real-app list as the host last passed it to onShowAppList, taken before hiding,
     * side filling or folder insertion. Drag, eject, delete and remove actions edit it in place,
     * and refreshAdapter replays it, so its order is what the desktop rebuilds from.
     */
    private static List<Object> sLastRawShortcutList;
    /**
     * Mirror of the adapter's mIsWhiteMode, refreshed by each onShowAppList and
     * onAppTitleColorChange call. Every palette choice in this class branches on this value.
     */
    private static volatile boolean sIsWhiteMode = true;
    /**
     * Set only after a successful registration in ensureReceiver. If registration throws, it stays
     * false, so a later call retries.
     */
    private static volatile boolean sReceiverRegistered = false;
    /** GridLayoutManager.SpanSizeLookup 是否已 hook（每进程仅一次） */
    private static volatile boolean sSpanHooked = false;
    /** 本次拖拽是否移动过列表项，用于拖拽结束后同步文件夹 anchor */
    private static volatile boolean sDragFoldersDirty = false;

    private FlipDesktopFolderHook() {}

    public static void install(ClassLoader cl) {
        // When the fliphome_desktop_folders preference reads false (it defaults to true), nothing
        // is hooked at all. Each install helper catches its own failures, so a missing host class
        // disables only its own group of hooks.
        if (!XposedCompat.getBool("fliphome_desktop_folders", true)) {
            XposedCompat.log(TAG + ": disabled by pref");
            return;
        }
        hookAdapter(cl);
        hookLauncherAppItem(cl);
        hookViewHolder(cl);
        hookEagerReceiver(cl);
        XposedCompat.log(TAG + ": armed 3-column outer desktop folder hooks (v1.5.2 base + hide-desktop reload)");
    }

    /** 尽早注册广播接收器，并拦截 Activity 触摸事件，供文件夹弹窗隔离触摸。 */
    private static void hookEagerReceiver(ClassLoader cl) {
        // Reflectively asks ActivityThread for the current Application so the receiver can be
        // registered right away. If that returns null or throws, the Application.onCreate hook
        // below is the fallback.
        try {
            Class<?> atClass = Class.forName("android.app.ActivityThread");
            Object app = atClass.getMethod("currentApplication").invoke(null);
            if (app instanceof Context) ensureReceiver((Context) app);
        } catch (Throwable ignored) {}
        try {
            // Second chance: registers once any Application in the process finishes onCreate.
            // ensureReceiver ignores repeat calls, so this can fire after the eager path without
            // registering twice.
            XposedCompat.hookAllMethods(Application.class, "onCreate", new XposedCompat.SimpleCallback() {
                @Override public void after(XposedCompat.HookParam p) {
                    if (p.thisObject instanceof Context) ensureReceiver((Context) p.thisObject);
                }
            });
        } catch (Throwable ignored) {}
        try {
            // Runs before every Activity's dispatchTouchEvent in the process. The original
            // dispatch is skipped only when the folder popup both reports that it is intercepting
            // and consumes the event. In that case the method result is forced to true, so the
            // desktop underneath never sees the touch.
            XposedCompat.hookMethod(Activity.class, "dispatchTouchEvent",
                    new Class<?>[]{android.view.MotionEvent.class}, new XposedCompat.SimpleCallback() {
                @Override public void before(XposedCompat.HookParam p) {
                    if (FlipFolderPopup.isInterceptingTouch()
                            && p.args != null && p.args.length > 0
                            && p.args[0] instanceof android.view.MotionEvent
                            && FlipFolderPopup.dispatchActivityTouch((android.view.MotionEvent) p.args[0])) {
                        p.setResult(Boolean.TRUE);
                    }
                }
            });
            XposedCompat.log(TAG + ": hooked Activity.dispatchTouchEvent for folder popup touch isolation");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": hook Activity.dispatchTouchEvent failed: " + t);
        }
    }

    private static void ensureReceiver(Context context) {
        // Cheap unsynchronized check first, then a second check under the class lock. This keeps
        // two concurrent callers from both registering a receiver.
        if (sReceiverRegistered || context == null) return;
        synchronized (FlipDesktopFolderHook.class) {
            if (sReceiverRegistered) return;
            try {
                // Switches to the application context when one exists, so the registration isn't
                // tied to the lifetime of the context that happened to be passed in.
                Context appCtx = context.getApplicationContext();
                if (appCtx != null) context = appCtx;

                // The filter takes three actions: folders changed, a request to report the
                // outer-desktop packages, and user unlock.
                IntentFilter filter = new IntentFilter("com.valvidex.flipextra.ACTION_FOLDERS_CHANGED");
                filter.addAction("com.valvidex.flipextra.ACTION_REQUEST_OUTER_PKGS");
                filter.addAction(Intent.ACTION_USER_UNLOCKED);
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctx, Intent intent) {
                        if (intent == null) return;
                        String action = intent.getAction();
                        // On unlock, a reload runs only if consumeNeedsUnlockReload returns true.
                        // Otherwise the unlock is ignored.
                        if (Intent.ACTION_USER_UNLOCKED.equals(action)) {
                            if (FlipFolderStore.consumeNeedsUnlockReload(ctx)) {
                                // The reload touches adapter and views, so it is posted to the
                                // main looper whichever thread delivered the broadcast.
                                new Handler(Looper.getMainLooper()).post(() -> reloadDesktopApps());
                            }
                            return;
                        }
                        if ("com.valvidex.flipextra.ACTION_REQUEST_OUTER_PKGS".equals(action)) {
                            reportCurrentStandaloneApps(ctx);
                            return;
                        }
                        // Any other action is treated as the folders-changed broadcast. The store
                        // updates its cache from the intent before the desktop is rebuilt from
                        // that cache.
                        FlipFolderStore.updateCacheFromBroadcast(ctx, intent);
                        new Handler(Looper.getMainLooper()).post(() -> reloadDesktopApps());
                    }
                };
                FlipFolderStore.registerFolderReceiver(context, receiver, filter);
                sReceiverRegistered = true;
            } catch (Throwable t) {
                Log.w(TAG, "registerReceiver failed", t);
            }
        }
    }

    private static void hookAdapter(final ClassLoader cl) {
        try {
            Class<?> adapter = cl.loadClass(CLS_ADAPTER);
            // The host's real shortcut list arrives here. This before-hook records the adapter,
            // makes sure the receiver and span hook are installed, and replaces the argument with
            // the folded list before the original method binds it.
            XposedCompat.hookAllMethods(adapter, "onShowAppList", new XposedCompat.SimpleCallback() {
                @Override public void before(XposedCompat.HookParam p) {
                    // Refreshed on every call, so the static helpers always reach the adapter that
                    // most recently showed a list.
                    sAdapterRef = new WeakReference<>(p.thisObject);
                    Context ctx = getAdapterContext(p.thisObject);
                    ensureReceiver(ctx);
                    installSpanSizeLookupIfNeeded(p.thisObject, cl);
                    sIsWhiteMode = XposedCompat.getBoolField(p.thisObject, "mIsWhiteMode", true);
                    // If the argument isn't a List, the call is left alone and
                    // sLastRawShortcutList keeps its previous value.
                    if (p.args.length == 0 || !(p.args[0] instanceof List)) return;
                    @SuppressWarnings("unchecked")
                    List<Object> raw = (List<Object>) p.args[0];
                    // The cache holds the list exactly as received, before hidden apps are
                    // removed, fillers are extracted or folders are inserted. refreshAdapter
                    // replays this copy, and each replay is refolded from scratch.
                    sLastRawShortcutList = new ArrayList<>(raw);
                    if (ctx == null) return;
                    // Pulls newer folder data from the remote copy before loading, so the inserted
                    // folders reflect the latest edits.
                    FlipFolderStore.syncDesktopFoldersFromRemoteIfNewer(ctx);
                    List<FlipFolderStore.FolderItem> folders = FlipFolderStore.loadDesktopFolders(ctx);
                    // With no folders, the host's list passes through unchanged.
                    if (folders.isEmpty()) return;
                    // Replacing p.args[0] makes the original onShowAppList bind the folded list
                    // instead of the host's.
                    p.args[0] = foldShortcuts(cl, ctx, raw, folders);
                }
            });

            XposedCompat.hookAllMethods(adapter, "onActivityResume", new XposedCompat.SimpleCallback() {
                @Override public void after(XposedCompat.HookParam p) {
                    Context ctx = getAdapterContext(p.thisObject);
                    if (ctx == null) return;
                    // The || short-circuits. When a pending unlock reload is consumed, the remote
                    // sync is not attempted on this resume, and either condition leads to a single
                    // posted reload.
                    if (FlipFolderStore.consumeNeedsUnlockReload(ctx)
                            || FlipFolderStore.syncDesktopFoldersFromRemoteIfNewer(ctx)) {
                        new Handler(Looper.getMainLooper()).post(() -> reloadDesktopApps());
                    }
                }
            });

            // Keeps sIsWhiteMode in step with the host's title color, so later binds and overlays
            // pick the matching palette.
            XposedCompat.hookAllMethods(adapter, "onAppTitleColorChange", new XposedCompat.SimpleCallback() {
                @Override public void after(XposedCompat.HookParam p) {
                    if (p.args.length > 0 && p.args[0] instanceof Boolean) {
                        sIsWhiteMode = (Boolean) p.args[0];
                    }
                }
            });

            // 拦截原生 onItemMove：本地移动列表项并通知 RecyclerView，
            // 只把真实应用的新顺序同步给原始列表和 presenter。
            XposedCompat.hookAllMethods(adapter, "onItemMove", new XposedCompat.SimpleCallback() {
                @Override public void before(XposedCompat.HookParam p) {
                    // Any drag movement closes an open resize overlay first.
                    dismissResizeOverlay();
                    if (p.args.length < 2) return;
                    try {
                        Object adapterObj = p.thisObject;
                        @SuppressWarnings("unchecked")
                        List<Object> items = (List<Object>) XposedCompat.getField(adapterObj, "mAppItems");
                        if (items == null) return;
                        Object fromHolder = p.args[0];
                        Object toHolder = p.args[1];
                        // Positions are read from the two view holders at call time. If either
                        // result is not an Integer, the hook returns and the host's own onItemMove
                        // runs.
                        Object fromObj = XposedCompat.callMethod(fromHolder, "getAbsoluteAdapterPosition");
                        Object toObj = XposedCompat.callMethod(toHolder, "getAbsoluteAdapterPosition");
                        if (!(fromObj instanceof Integer) || !(toObj instanceof Integer)) return;
                        int from = (Integer) fromObj;
                        int to = (Integer) toObj;
                        // headerOffset falls back to 1 if the field can't be read. Together with
                        // the size()-1 bound, only positions headerOffset..size()-2 can move.
                        // Example: headerOffset 1 with 10 items allows positions 1 to 8. A move
                        // onto the same position is also ignored.
                        int headerOffset = XposedCompat.getIntField(adapterObj, "headerOffset", 1);
                        if (from < headerOffset || to < headerOffset || from >= items.size() - 1
                                || to >= items.size() - 1 || from == to) return;

                        Object moved = items.get(from);
                        String movedPkg = (String) XposedCompat.callMethod(moved, "getPackageName");
                        // Checked before the move. A folder placeholder exists only in the adapter
                        // list, so only real apps need their raw position and presenter index
                        // updated.
                        boolean movedVirtualFolder = FlipFolderStore.isVirtualFolderPkg(movedPkg);
                        // 本地移动预览
                        items.remove(from);
                        items.add(to, moved);
                        // The adapter list is edited directly and only notifyItemMoved is sent, so
                        // the RecyclerView animates the swap without rebinding or refolding
                        // mid-drag.
                        XposedCompat.callMethod(adapterObj, "notifyItemMoved", from, to);
                        if (!movedVirtualFolder) {
                            // 虚拟文件夹不在原始列表中，只同步真实应用。
                            syncMoveToRawAndPresenter(adapterObj, items, headerOffset, to, moved, movedPkg);
                        }
                        // Tells the end-of-drag handlers that anchors may have moved and must be
                        // saved.
                        sDragFoldersDirty = true;
                        // A result is set here, so the host's own onItemMove is skipped and the
                        // move is applied only once.
                        p.setResult(null);
                    } catch (Throwable t) {
                        Log.w(TAG, "onItemMove folder hook failed", t);
                    }
                }
            });

            XposedCompat.hookAllMethods(adapter, "onItemSelect", new XposedCompat.SimpleCallback() {
                @Override public void before(XposedCompat.HookParam p) {
                    dismissResizeOverlay();
                }
            });
            // 松手后持久化文件夹 anchor 并刷新。
            XposedCompat.hookAllMethods(adapter, "onItemClear", new XposedCompat.SimpleCallback() {
                @Override public void after(XposedCompat.HookParam p) {
                    // Runs after the host has finished its own clear handling, then saves the new
                    // folder anchors.
                    finishDragAndRefresh(p.thisObject);
                }
            });
            try {
                Class<?> callback = cl.loadClass("com.miui.fliphome.adapter.FlipLauncherItemTouchCallback");
                XposedCompat.hookAllMethods(callback, "clearView", new XposedCompat.SimpleCallback() {
                    @Override public void after(XposedCompat.HookParam p) {
                        // clearView is a second end-of-drag signal. It acts only if a move left
                        // sDragFoldersDirty set, and it posts to the main looper.
                        // finishDragAndRefresh clears the flag first, so whichever end signal runs
                        // first does the work and the other returns at once.
                        Object adapterObj = sAdapterRef != null ? sAdapterRef.get() : null;
                        if (adapterObj == null || !sDragFoldersDirty) return;
                        new Handler(Looper.getMainLooper()).post(() -> finishDragAndRefresh(adapterObj));
                    }
                });
            } catch (Throwable ignored) {}

            XposedCompat.hookAllMethods(adapter, "onDeleteAppItem", new XposedCompat.SimpleCallback() {
                @Override public void after(XposedCompat.HookParam p) {
                    // args[1] is taken as the deleted shortcut. Its first match from the end is
                    // removed from the cached raw list, so a later replay doesn't bring the app
                    // back.
                    if (p.args.length >= 2 && p.args[1] != null && sLastRawShortcutList != null) {
                        String pkg = (String) XposedCompat.callMethod(p.args[1], "getPackageName");
                        if (!TextUtils.isEmpty(pkg)) {
                            for (int i = sLastRawShortcutList.size() - 1; i >= 0; i--) {
                                if (pkg.equals((String) XposedCompat.callMethod(sLastRawShortcutList.get(i), "getPackageName"))) {
                                    sLastRawShortcutList.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                    // 删除后延迟清掉 span 缓存并刷新列表。
                    Object recycleView = XposedCompat.getField(p.thisObject, "mRecycleview");
                    if (recycleView instanceof View) {
                        View rv = (View) recycleView;
                        // After a 180 ms delay, the span caches are cleared and the cached list is
                        // replayed. The delay gives the host time to finish its own removal first.
                        rv.postDelayed(FlipDesktopFolderHook::invalidateSpanCacheAndRefresh, 180);
                    }
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "hookAdapter failed", t);
        }
    }

    /** 拖拽结束：把虚拟 folder anchor 按最终列表位置持久化并重建外屏网格。 */
    private static void finishDragAndRefresh(Object adapterObj) {
        // Clearing the flag before any work makes repeated end-of-drag calls return early, even if
        // the body then fails.
        if (!sDragFoldersDirty || adapterObj == null) return;
        sDragFoldersDirty = false;
        try {
            @SuppressWarnings("unchecked")
            List<Object> items = (List<Object>) XposedCompat.getField(adapterObj, "mAppItems");
            Context ctx = getAdapterContext(adapterObj);
            if (items == null || ctx == null) return;
            int headerOffset = XposedCompat.getIntField(adapterObj, "headerOffset", 1);
            List<FlipFolderStore.FolderItem> folders = FlipFolderStore.loadDesktopFolders(ctx);
            boolean changed = false;
            // Each folder placeholder's new anchorIndex is its adapter position minus
            // headerOffset. Example: with headerOffset 1, a folder left at adapter position 5 gets
            // anchorIndex 4, and foldShortcuts reinserts it at index 4 of the list it builds.
            for (int i = headerOffset; i < items.size() - 1; i++) {
                String pkg = (String) XposedCompat.callMethod(items.get(i), "getPackageName");
                if (!FlipFolderStore.isVirtualFolderPkg(pkg)) continue;
                String id = FlipFolderStore.folderIdFromPkg(pkg);
                for (FlipFolderStore.FolderItem folder : folders) {
                    if (folder.id.equals(id) && folder.anchorIndex != i - headerOffset) {
                        folder.anchorIndex = i - headerOffset;
                        changed = true;
                    }
                }
            }
            // Saves and relays out only when at least one anchor actually changed. The refresh
            // replays the raw list, so foldShortcuts places the folders at their new anchors.
            if (changed) {
                FlipFolderStore.saveDesktopFolders(ctx, folders);
                Object recycleView = XposedCompat.getField(adapterObj, "mRecycleview");
                if (recycleView instanceof View) {
                    ((View) recycleView).post(FlipDesktopFolderHook::invalidateSpanCacheAndRefresh);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "finishDragAndRefresh failed", t);
        }
    }

    /**
     * 本地拖拽预览时同步更新：
     *  - sLastRawShortcutList：之后 onShowAppList 重排要用；
     *  - mAppPresenter.updateAppIndex：把新顺序交给 presenter。
     */
    private static void syncMoveToRawAndPresenter(Object adapterObj, List<Object> items, int headerOffset,
                                                   int newIndex, Object shortcutInfo, String movedPkg) {
        // Nothing to sync when the moved app isn't in the cached raw list, for example before the
        // first onShowAppList or after the list was cleared.
        if (TextUtils.isEmpty(movedPkg) || sLastRawShortcutList == null || sLastRawShortcutList.isEmpty()) return;
        int fromRaw = indexOfPkgInList(sLastRawShortcutList, movedPkg);
        if (fromRaw < 0) return;
        // Removed first, so the neighbour indices looked up below refer to the list without the
        // moved app.
        Object removed = sLastRawShortcutList.remove(fromRaw);
        // 用拖后新邻居在原始列表中的位置定位。
        String leftPkg = null;
        // Scans left from the new adapter position, skipping folder placeholders, for the nearest
        // real app.
        for (int i = newIndex - 1; i >= headerOffset; i--) {
            String p = (String) XposedCompat.callMethod(items.get(i), "getPackageName");
            if (!TextUtils.isEmpty(p) && !FlipFolderStore.isVirtualFolderPkg(p)) {
                leftPkg = p;
                break;
            }
        }
        int targetRaw;
        if (leftPkg != null) {
            int leftRawIdx = indexOfPkgInList(sLastRawShortcutList, leftPkg);
            // 插到左邻居之后；找不到左邻居时放到末尾。
            targetRaw = leftRawIdx >= 0 ? leftRawIdx + 1 : sLastRawShortcutList.size();
        } else {
            // 左侧没有真实应用：插到右邻居之前，否则放到开头。
            String rightPkg = null;
            for (int i = newIndex + 1; i < items.size() - 1; i++) {
                String p = (String) XposedCompat.callMethod(items.get(i), "getPackageName");
                if (!TextUtils.isEmpty(p) && !FlipFolderStore.isVirtualFolderPkg(p)) {
                    rightPkg = p;
                    break;
                }
            }
            // Example: raw [A,B,C] with C dragged to the front, so its right neighbour is A. After
            // removal raw is [A,B] and A is at 0, so C goes in at 0 giving [C,A,B], and the
            // presenter receives updateAppIndex(2, 0, C).
            targetRaw = rightPkg != null ? indexOfPkgInList(sLastRawShortcutList, rightPkg) : 0;
            if (targetRaw < 0) targetRaw = 0;
        }
        // The clamp keeps the insertion index within 0..size, so add never throws.
        targetRaw = Math.max(0, Math.min(sLastRawShortcutList.size(), targetRaw));
        sLastRawShortcutList.add(targetRaw, removed);

        Object presenter = XposedCompat.getField(adapterObj, "mAppPresenter");
        // Skipped when the raw index is unchanged. This happens when a drag only moved the app
        // across folder placeholders.
        if (presenter != null && fromRaw != targetRaw) {
            XposedCompat.callMethod(presenter, "updateAppIndex", fromRaw, targetRaw, shortcutInfo);
        }
    }

    /**
     * Linear search that returns the index of the first shortcut whose package matches. It returns
     * -1 for a null list, an empty package or no match. With duplicate packages, only the first
     * one is ever found.
     */
    private static int indexOfPkgInList(List<Object> list, String pkg) {
        if (list == null || TextUtils.isEmpty(pkg)) return -1;
        for (int i = 0; i < list.size(); i++) {
            String p = (String) XposedCompat.callMethod(list.get(i), "getPackageName");
            if (pkg.equals(p)) return i;
        }
        return -1;
    }

    private static void dismissResizeOverlay() {
        View backdrop = sActiveResizeBackdropRef != null ? sActiveResizeBackdropRef.get() : null;
        if (backdrop == null) return;
        // The reference is cleared at once, but the view is removed on a later loop turn, so the
        // removal doesn't happen inside the touch or move callback that asked for it.
        sActiveResizeBackdropRef = null;
        backdrop.post(() -> {
            if (backdrop.getParent() instanceof ViewGroup) {
                ((ViewGroup) backdrop.getParent()).removeView(backdrop);
            }
        });
    }

    /**
     * hook RecyclerView 的 GridLayoutManager.SpanSizeLookup，让虚拟文件夹按 colSpan 占用多列；
     * 带侧栏填充应用的文件夹占满整行 3 列。
     */
    private static void installSpanSizeLookupIfNeeded(final Object adapterObj, final ClassLoader cl) {
        // sSpanHooked is set only after the hook succeeds. If the RecyclerView, layout manager or
        // lookup is missing on an early call, the install is simply retried on the next
        // onShowAppList.
        if (sSpanHooked) return;
        try {
            Object recycleView = XposedCompat.getField(adapterObj, "mRecycleview");
            if (recycleView == null) return;
            Object layoutManager = XposedCompat.callMethod(recycleView, "getLayoutManager");
            if (layoutManager == null) return;
            Object lookup = XposedCompat.callMethod(layoutManager, "getSpanSizeLookup");
            if (lookup == null) return;
            // The hook is placed on the lookup's class, so it applies to every instance of that
            // class in the process. It reads the adapter through sAdapterRef rather than the
            // captured adapterObj, so it follows whichever adapter is current.
            XposedCompat.hookAllMethods(lookup.getClass(), "getSpanSize", new XposedCompat.SimpleCallback() {
                @Override public void after(XposedCompat.HookParam p) {
                    if (p.args.length == 0 || !(p.args[0] instanceof Integer)) return;
                    int position = (Integer) p.args[0];
                    Object adapter = sAdapterRef != null ? sAdapterRef.get() : null;
                    if (adapter == null) return;

                    try {
                        @SuppressWarnings("unchecked")
                        List<Object> items = (List<Object>) XposedCompat.getField(adapter, "mAppItems");
                        // Position 0 and the last position are never resized. Only folder
                        // placeholders that the store can still resolve change their span.
                        if (items == null || position <= 0 || position >= items.size() - 1) return;
                        String pkg = (String) XposedCompat.callMethod(items.get(position), "getPackageName");
                        if (!FlipFolderStore.isVirtualFolderPkg(pkg)) return;
                        FlipFolderStore.FolderItem folder = findFolderByPkg(getAdapterContext(adapter), pkg);
                        if (folder == null) return;
                        // 有侧栏填充应用时占满整行。
                        List<Object> fillers = sSideFillerApps.get(folder.id);
                        if (fillers != null && !fillers.isEmpty()) {
                            // A folder that has side fillers takes all 3 columns, because its
                            // fillers are drawn inside the same cell. Otherwise the span is the
                            // stored colSpan after the store's clamp. If anything throws, the
                            // host's computed span stays in place.
                            p.setResult(3);
                            return;
                        }
                        p.setResult(FlipFolderStore.clampSpan(folder.colSpan));
                    } catch (Throwable tt) {
                        // 异常时不破坏布局，保留原值即可
                    }
                }
            });
            sSpanHooked = true;
            XposedCompat.log(TAG + ": hooked GridLayoutManager SpanSizeLookup for multi-column desktop folders");
        } catch (Throwable t) {
            Log.w(TAG, "installSpanSizeLookup failed", t);
        }
    }

    private static void hookLauncherAppItem(ClassLoader cl) {
        try {
            Class<?> cls = cl.loadClass(CLS_APP_ITEM);
            // bindItem runs for every recycled item, so each bind must undo what an earlier folder
            // bind injected. Non-folder items, and folders the store no longer knows, go through
            // cleanupLargeFolderView.
            XposedCompat.hookAllMethods(cls, "bindItem", new XposedCompat.SimpleCallback() {
                @Override public void after(XposedCompat.HookParam p) {
                    if (p.args.length == 0 || p.args[0] == null) return;
                    ViewGroup item = (ViewGroup) p.thisObject;
                    Context ctx = item.getContext();
                    Object info = p.args[0];
                    String pkg = (String) XposedCompat.callMethod(info, "getPackageName");
                    if (!FlipFolderStore.isVirtualFolderPkg(pkg)) {
                        cleanupLargeFolderView(item);
                        return;
                    }
                    FlipFolderStore.FolderItem folder = findFolderByPkg(ctx, pkg);
                    if (folder == null) { cleanupLargeFolderView(item); return; }
                    // Applies the current title color to the folder's item and then draws either a
                    // single folder icon or the large in-place grid.
                    XposedCompat.callMethod(item, "onAppTitleColorChange", sIsWhiteMode);
                    Object appIconObj = XposedCompat.callMethod(item, "getAppIcon");
                    ImageView icon = appIconObj instanceof ImageView ? (ImageView) appIconObj : null;
                    if (!folder.isLarge()) {
                        cleanupLargeFolderView(item);
                        if (icon != null) {
                            icon.setVisibility(View.VISIBLE);
                            // getWidth() is 0 before the first layout, so a 56dp size is used to
                            // render the folder icon in that case.
                            int size = icon.getWidth() > 0 ? icon.getWidth() : dp(ctx, 56);
                            icon.setImageDrawable(FlipFolderStore.renderDesktopFolderIcon(ctx, folder, size, sIsWhiteMode));
                        }
                    } else {
                        renderLargeFolderInsideItem(item, icon, folder);
                    }
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "hookLauncherAppItem failed", t);
        }
    }

    /** 把上一次可能加入的大文件夹 WYSIWYG 区域从复用 item 中清除。 */
    private static void cleanupLargeFolderView(ViewGroup item) {
        // One removal is enough, because renderLargeFolderInsideItem always gives its outermost
        // injected view LARGE_FOLDER_VIEW_ID.
        View old = item.findViewById(LARGE_FOLDER_VIEW_ID);
        if (old != null) item.removeView(old);
        Object appIconObj = XposedCompat.callMethod(item, "getAppIcon");
        if (appIconObj instanceof ImageView) {
            ImageView icon = (ImageView) appIconObj;
            if (icon.getVisibility() != View.VISIBLE) icon.setVisibility(View.VISIBLE);
        }
        // Shows the title again, since the side-fill layout hides it, and re-anchors it below the
        // icon in place of the BELOW rule that pointed at the removed box.
        Object titleObj = XposedCompat.getField(item, "mAppTitle");
        if (titleObj instanceof View) {
            ((View) titleObj).setVisibility(View.VISIBLE);
            if (appIconObj instanceof View && ((View) titleObj).getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((View) titleObj).getLayoutParams();
                lp.addRule(RelativeLayout.BELOW, ((View) appIconObj).getId());
                ((View) titleObj).setLayoutParams(lp);
            }
        }
        // Only a fixed positive height is reset to wrap_content. MATCH_PARENT and WRAP_CONTENT are
        // negative constants and are left alone.
        ViewGroup.LayoutParams lp = item.getLayoutParams();
        if (lp != null && lp.height > 0) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            item.setLayoutParams(lp);
        }
    }

    /**
     * 在复用的 LauncherAppItem 内渲染大文件夹：
     *   1）方框内按 colSpan × rowSpan 排列应用图标，放不下的收进最后一格的迷你网格；
     *   2）有侧栏填充应用且 colSpan < 3 时，在方框右侧补齐剩余列，标题并入左侧块；
     *   3）否则方框居中，真实 mAppTitle 放在方框下方；
     *   4）每次渲染前先清掉旧的预览 view，不累积。
     */
    private static void renderLargeFolderInsideItem(ViewGroup item, ImageView realIcon, FlipFolderStore.FolderItem folder) {
        Context ctx = item.getContext();
        // The host icon is hidden, not removed, so cleanupLargeFolderView can bring it back when
        // this item is reused for something else.
        if (realIcon != null) realIcon.setVisibility(View.GONE);

        View old = item.findViewById(LARGE_FOLDER_VIEW_ID);
        if (old != null) item.removeView(old);

        // rowHeight starts at 84dp. When mLauncherAppHeight is known, it becomes the host's item
        // height plus its row spacing.
        int rowHeight = dp(ctx, 84);
        Object adapter = sAdapterRef != null ? sAdapterRef.get() : null;
        if (adapter != null) {
            int launcherAppHeight = XposedCompat.getIntField(adapter, "mLauncherAppHeight", 0);
            int rowSpace = XposedCompat.getIntField(adapter, "mLauncherRowSpace", 0);
            if (launcherAppHeight > 0) rowHeight = launcherAppHeight + rowSpace;
        }
        // The box spans rowSpan grid rows minus 26dp and is never shorter than 76dp. Example: a
        // 90dp row with rowSpan 2 gives 154dp, while rowSpan 1 with an 84dp row gives 58dp, which
        // is raised to 76dp.
        int height = Math.max(dp(ctx, 76), rowHeight * folder.rowSpan - dp(ctx, 26));
        ViewGroup.LayoutParams lp = item.getLayoutParams();
        // The item is stretched to full width and wraps its height, so the injected content
        // decides the cell's size.
        if (lp != null) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            item.setLayoutParams(lp);
        }
        Object titleObj = XposedCompat.getField(item, "mAppTitle");

        LinearLayout box = new LinearLayout(ctx);
        box.setId(LARGE_FOLDER_VIEW_ID);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = dp(ctx, 10);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                sIsWhiteMode
                        ? new int[]{0x7A383A42, 0x6A2E3038}
                        : new int[]{0xA4F4F6FA, 0x8EE8ECF4});
        bg.setCornerRadius(dp(ctx, 24));
        bg.setStroke(dp(ctx, 1), sIsWhiteMode ? 0x52FFFFFF : 0x30000000);
        box.setBackground(bg);

        // When the folder has more packages than colSpan × rowSpan cells, the last cell becomes a
        // 2×2 mini grid. That grid shows up to four packages starting at directSlotCount.
        int maxDirect = folder.directSlotCount();
        int slotCount = folder.colSpan * folder.rowSpan;
        boolean hasMiniGrid = folder.packages.size() > slotCount;
        int tileGap = dp(ctx, 8);
        // Fits rowSpan tiles plus their gaps into the padded box height, clamped to 36..52dp.
        // Example: height 154dp, 10dp padding on each side, rowSpan 2 and an 8dp gap give
        // (154-20-8)/2 = 63dp, which is clamped to 52dp.
        int tileSize = Math.max(dp(ctx, 36), Math.min(dp(ctx, 52), (height - pad * 2 - tileGap * (folder.rowSpan - 1)) / folder.rowSpan));
        final View adapterRecycleView = getAdapterRecyclerView();
        for (int r = 0; r < folder.rowSpan; r++) {
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (r > 0) rowLp.topMargin = tileGap;
            row.setLayoutParams(rowLp);
            for (int c = 0; c < folder.colSpan; c++) {
                // Row-major index, so cell (r, c) shows package r*colSpan + c. Cells past the
                // package list stay empty but still take their share of the row's width.
                int index = r * folder.colSpan + c;
                FrameLayout tile = new FrameLayout(ctx);
                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, tileSize, 1f);
                if (c > 0) tlp.leftMargin = tileGap;
                if (hasMiniGrid && index == slotCount - 1) {
                    int miniStart = maxDirect;
                    View mini = buildLargeFolderMiniCell(ctx, folder.packages.subList(miniStart, Math.min(miniStart + 4, folder.packages.size())), tileSize);
                    // Tapping the overflow cell opens the folder popup with refreshAdapter as its
                    // callback. A long press starts resizing, with the whole box as the anchor.
                    mini.setOnClickListener(v -> FlipFolderPopup.show(item, adapterRecycleView, folder, sIsWhiteMode,
                            FlipDesktopFolderHook::refreshAdapter));
                    mini.setOnLongClickListener(v -> { showResizeOverlay(box, adapterRecycleView, folder); return true; });
                    tile.addView(mini, new FrameLayout.LayoutParams(tileSize, tileSize, Gravity.CENTER));
                } else if (index < folder.packages.size()) {
                    String pkg = folder.packages.get(index);
                    ImageView appIcon = createRoundedIcon(ctx, pkg, tileSize);
                    tile.addView(appIcon, new FrameLayout.LayoutParams(tileSize, tileSize, Gravity.CENTER));
                    // A tap launches the app. If recordSmartLaunch returns true, the desktop is
                    // rebuilt so the folder reflects the new order.
                    tile.setOnClickListener(v -> {
                        FlipFolderStore.launchApp(ctx, pkg);
                        if (FlipFolderStore.recordSmartLaunch(ctx, folder, false, pkg)) refreshAdapter();
                    });
                    tile.setOnLongClickListener(v -> { showResizeOverlay(box, adapterRecycleView, folder); return true; });
                }
                row.addView(tile, tlp);
            }
            box.addView(row);
        }

        // 侧栏填充应用：仅显示，不写入 mAppItems。
        List<Object> fillers = sSideFillerApps.get(folder.id);
        // Side fillers are drawn only when the folder is narrower than 3 columns. They come from
        // the last foldShortcuts pass, so a folder has none until that pass has given it some.
        boolean hasSide = fillers != null && !fillers.isEmpty() && folder.colSpan < 3;
        if (hasSide) {
            // 标题改由左侧块自己绘制，隐藏真实标题。
            if (titleObj instanceof View) ((View) titleObj).setVisibility(View.GONE);

            // In side mode, this outer row carries LARGE_FOLDER_VIEW_ID so cleanup removes the box
            // and the fillers together. Its weightSum of 3 maps its children onto the three grid
            // columns.
            LinearLayout content = new LinearLayout(ctx);
            content.setId(LARGE_FOLDER_VIEW_ID);
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setGravity(Gravity.TOP);
            content.setWeightSum(3f);

            // 左侧：方框 + 标题一个整体块，占 colSpan 列
            LinearLayout headSide = new LinearLayout(ctx);
            headSide.setOrientation(LinearLayout.VERTICAL);
            headSide.setGravity(Gravity.CENTER_HORIZONTAL);
            // 方框改用 BOX_ID，外层 content 持有 VIEW_ID，便于整体清理
            box.setId(LARGE_FOLDER_BOX_ID);
            LinearLayout.LayoutParams headSideLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
            // 方框高度由 height 控制
            headSideLp.leftMargin = dp(ctx, 4);
            headSideLp.rightMargin = dp(ctx, 4);
            headSide.addView(box, headSideLp);

            // 标题：文件夹名，颜色按外屏白底/黑底适配
            TextView title = new TextView(ctx);
            title.setText(TextUtils.isEmpty(folder.name) ? "文件夹" : folder.name);
            title.setTextColor(sIsWhiteMode ? 0xFFFFFFFF : 0xFF1A1C20);
            if (sIsWhiteMode) title.setShadowLayer(3f, 0f, 1f, 0x70000000);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleLp.topMargin = dp(ctx, 4);
            headSide.addView(title, titleLp);

            // A weight of colSpan out of 3 gives the box block exactly its grid columns, and the
            // side block below takes the rest.
            content.addView(headSide, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, folder.colSpan));

            // 右侧：填充应用占剩余 (3 - colSpan) 列、rowSpan 行，用 LinearLayout 逐行摆放。
            int sideCols = 3 - folder.colSpan;
            LinearLayout side = new LinearLayout(ctx);
            side.setOrientation(LinearLayout.VERTICAL);
            side.setGravity(Gravity.TOP);
            int iconSize = dp(ctx, 52);
            int sideLabelGap = dp(ctx, 4);
            for (int r = 0; r < folder.rowSpan; r++) {
                LinearLayout sideRow = new LinearLayout(ctx);
                sideRow.setOrientation(LinearLayout.HORIZONTAL);
                // Each side row is one grid row tall and holds 3 - colSpan equal cells, indexed
                // row-major. Example: a 2×2 folder gets one side column with two rows, filled from
                // fillers[0] and fillers[1].
                sideRow.setWeightSum(sideCols);
                sideRow.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
                for (int c = 0; c < sideCols; c++) {
                    int idx = r * sideCols + c;
                    // 自上而下紧凑布局：图标 + 居中标题一组，整体顶对齐。
                    // 没有应用的格子保留空占位，保证横向占满。
                    LinearLayout sideCell = new LinearLayout(ctx);
                    sideCell.setOrientation(LinearLayout.VERTICAL);
                    sideCell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                    sideCell.setPadding(dp(ctx, 2), dp(ctx, 4), dp(ctx, 2), 0);

                    if (idx < fillers.size()) {
                        Object fillerItem = fillers.get(idx);
                        String fPkg = (String) XposedCompat.callMethod(fillerItem, "getPackageName");
                        // 标题优先取 shortcut 的 getTitle，拿不到时回退到按包名查询。
                        Object titleObjCS = XposedCompat.callMethod(fillerItem, "getTitle");
                        String labelText = titleObjCS != null ? titleObjCS.toString() : FlipFolderStore.loadAppLabel(ctx, fPkg);
                        // 图标优先用 shortcut 自带的 Drawable，拿不到时再按包名加载。
                        Object iconObj = XposedCompat.callMethod(fillerItem, "getIconDrawable");
                        Drawable fillerDrawable = iconObj instanceof Drawable
                                ? (Drawable) iconObj : FlipFolderStore.loadAppIcon(ctx, fPkg);

                        ImageView app = new ImageView(ctx);
                        app.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        if (fillerDrawable != null) app.setImageDrawable(fillerDrawable);
                        // The corner radius is 24% of the icon size, the same ratio
                        // createRoundedIcon and the mini grid use.
                        float cornerRadius = iconSize * 0.24f;
                        app.setOutlineProvider(new ViewOutlineProvider() {
                            @Override public void getOutline(View v, android.graphics.Outline outline) {
                                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), cornerRadius);
                            }
                        });
                        app.setClipToOutline(true);
                        sideCell.addView(app, new LinearLayout.LayoutParams(iconSize, iconSize));

                        // 紧凑居中标题：单行 + ellipsize 避免长名拉高 row；颜色与主文本一致。
                        TextView label = new TextView(ctx);
                        label.setText(labelText);
                        label.setTextColor(sIsWhiteMode ? 0xFFFFFFFF : 0xFF1A1C20);
                        if (sIsWhiteMode) label.setShadowLayer(3f, 0f, 1f, 0x70000000);
                        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        label.setSingleLine(true);
                        label.setEllipsize(TextUtils.TruncateAt.END);
                        label.setGravity(Gravity.CENTER);
                        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        labelLp.topMargin = sideLabelGap;
                        sideCell.addView(label, labelLp);

                        // Fillers without a package name get no click handlers.
                        if (!TextUtils.isEmpty(fPkg)) {
                            // 填充项本身是文件夹时：点击打开弹窗，长按调整大小
                            if (FlipFolderStore.isVirtualFolderPkg(fPkg)) {
                                FlipFolderStore.FolderItem nested = findFolderByPkg(ctx, fPkg);
                                if (nested != null) {
                                    // A filler that is itself a folder opens its popup anchored at
                                    // this cell, and a long press resizes it. If the store can't
                                    // resolve its id, the cell stays inert.
                                    sideCell.setOnClickListener(v -> FlipFolderPopup.show(sideCell, adapterRecycleView, nested,
                                            sIsWhiteMode, FlipDesktopFolderHook::refreshAdapter));
                                    sideCell.setOnLongClickListener(v -> { showResizeOverlay(sideCell, adapterRecycleView, nested); return true; });
                                }
                            } else {
                                sideCell.setOnClickListener(v -> FlipFolderStore.launchApp(ctx, fPkg));
                                // A long press on a real-app filler gives haptic feedback and
                                // opens the three-entry side menu for that app and folder.
                                sideCell.setOnLongClickListener(v -> {
                                    v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                                    showSideAppActionMenu(v, fillerItem, fPkg, labelText, folder);
                                    return true;
                                });
                            }
                        }
                    }
                    sideRow.addView(sideCell, new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                }
                side.addView(sideRow);
            }
            content.addView(side, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, sideCols));

            // 顶部对齐到 item 顶端；标题已经并入 headSide。
            RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contentLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Inserted at child index 0, so the host's own item children are drawn over it.
            item.addView(content, 0, contentLp);
        } else {
            // 无侧栏填充：方框居中置顶，真实标题显示在其下方
            if (titleObj instanceof View) ((View) titleObj).setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams boxLp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
            boxLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            boxLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            boxLp.leftMargin = dp(ctx, 4);
            boxLp.rightMargin = dp(ctx, 4);
            item.addView(box, 0, boxLp);
            // 真实标题放到方框下方
            if (titleObj instanceof View && ((View) titleObj).getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) ((View) titleObj).getLayoutParams();
                // In this branch LARGE_FOLDER_VIEW_ID is the box itself, so the host title is
                // placed directly under the box.
                tlp.addRule(RelativeLayout.BELOW, LARGE_FOLDER_VIEW_ID);
                ((View) titleObj).setLayoutParams(tlp);
            }
        }
    }

    private static View buildLargeFolderMiniCell(Context ctx, List<String> pkgs, int size) {
        LinearLayout grid = new LinearLayout(ctx);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setGravity(Gravity.CENTER);
        // Inset and gap scale with the cell size but have dp floors, and each child takes half of
        // what remains. Example: at density 1, size 52 gives inset 5, gap 3 and 19px children.
        int inset = Math.max(dp(ctx, 3), size / 10);
        int gap = Math.max(dp(ctx, 2), size / 14);
        int childSize = Math.max(dp(ctx, 10), (size - inset * 2 - gap) / 2);
        grid.setPadding(inset, inset, inset, inset);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(size * 0.24f);
        gd.setColor(sIsWhiteMode ? 0x26FFFFFF : 0x1A000000);
        grid.setBackground(gd);
        for (int r = 0; r < 2; r++) {
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            if (r > 0) {
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLp.topMargin = gap;
                row.setLayoutParams(rowLp);
            }
            for (int c = 0; c < 2; c++) {
                int index = r * 2 + c;
                // Missing packages become blank views, so the 2×2 grid keeps its shape with fewer
                // than four apps.
                View child = index < pkgs.size()
                        ? createRoundedIcon(ctx, pkgs.get(index), childSize)
                        : new View(ctx);
                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(childSize, childSize);
                if (c > 0) clp.leftMargin = gap;
                row.addView(child, clp);
            }
            grid.addView(row);
        }
        return grid;
    }

    private static void hookViewHolder(final ClassLoader cl) {
        try {
            Class<?> holderClass = cl.loadClass(CLS_VIEW_HOLDER);
            // Taps on a folder holder open the popup instead of running the host's handler. The
            // result is set even when the store no longer has the folder, so such a tap does
            // nothing instead of reaching the host.
            XposedCompat.hookAllMethods(holderClass, "onClick", new XposedCompat.SimpleCallback() {
                @Override public void before(XposedCompat.HookParam p) {
                    Object info = XposedCompat.getField(p.thisObject, "mShortcutInfo");
                    if (info == null) return;
                    String pkg = (String) XposedCompat.callMethod(info, "getPackageName");
                    if (!FlipFolderStore.isVirtualFolderPkg(pkg)) return;
                    View v = p.args.length > 0 && p.args[0] instanceof View ? (View) p.args[0] : null;
                    if (v == null) return;
                    FlipFolderStore.FolderItem folder = findFolderByPkg(v.getContext(), pkg);
                    if (folder != null) FlipFolderPopup.show(v, getAdapterRecyclerView(), folder, sIsWhiteMode,
                            () -> FlipDesktopFolderHook.refreshAdapter());
                    p.setResult(null);
                }
            });
            // A long press on any folder holder returns true and skips the host handler, even when
            // no view or folder was found. The resize overlay opens only when both are present.
            XposedCompat.hookAllMethods(holderClass, "onLongClick", new XposedCompat.SimpleCallback() {
                @Override public void before(XposedCompat.HookParam p) {
                    Object info = XposedCompat.getField(p.thisObject, "mShortcutInfo");
                    if (info == null) return;
                    String pkg = (String) XposedCompat.callMethod(info, "getPackageName");
                    if (!FlipFolderStore.isVirtualFolderPkg(pkg)) return;
                    View v = p.args.length > 0 && p.args[0] instanceof View ? (View) p.args[0] : null;
                    FlipFolderStore.FolderItem folder = v != null ? findFolderByPkg(v.getContext(), pkg) : null;
                    if (v != null && folder != null) {
                        v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                        // The overlay is anchored on the box when one exists, so in side mode it
                        // covers the box and not the full row with its fillers.
                        View anchor = v.findViewById(LARGE_FOLDER_BOX_ID);
                        if (anchor == null) anchor = v.findViewById(LARGE_FOLDER_VIEW_ID);
                        showResizeOverlay(anchor != null ? anchor : v, getAdapterRecyclerView(), folder);
                    }
                    p.setResult(true);
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "hookViewHolder failed", t);
        }
    }

    private static void showResizeOverlay(View anchor, final View recycleView, final FlipFolderStore.FolderItem folder) {
        if (anchor == null || folder == null) return;
        View rootView = anchor.getRootView();
        if (!(rootView instanceof ViewGroup)) return;
        final ViewGroup root = (ViewGroup) rootView;
        final Context ctx = anchor.getContext();
        // Any earlier overlay on this root is removed first.
        View old = root.findViewById(RESIZE_OVERLAY_ID);
        if (old != null) root.removeView(old);

        int[] rootLoc = new int[2]; int[] anchorLoc = new int[2];
        root.getLocationInWindow(rootLoc); anchor.getLocationInWindow(anchorLoc);
        // By default the resize area is the root minus fixed margins. When the RecyclerView is
        // laid out wider than 180dp, its rectangle relative to the root is used instead.
        int adapterLeft = dp(ctx, 8), adapterRight = root.getWidth() - dp(ctx, 8);
        int adapterTop = dp(ctx, 32), adapterBottom = root.getHeight() - dp(ctx, 12);
        if (recycleView != null && recycleView.getWidth() > dp(ctx, 180)) {
            int[] recLoc = new int[2]; recycleView.getLocationInWindow(recLoc);
            adapterLeft = Math.max(0, recLoc[0] - rootLoc[0]);
            adapterRight = Math.min(root.getWidth(), adapterLeft + recycleView.getWidth());
            adapterTop = Math.max(dp(ctx, 24), recLoc[1] - rootLoc[1]);
            adapterBottom = Math.min(root.getHeight() - dp(ctx, 8), adapterTop + recycleView.getHeight());
        }
        // One grid column is a third of the area's width, at least 72dp. rowHeight follows the
        // same host-field rule as in renderLargeFolderInsideItem, but with an 88dp default.
        int columnWidth = Math.max(dp(ctx, 72), (adapterRight - adapterLeft) / 3);
        int rowHeight = dp(ctx, 88);
        Object adapter = sAdapterRef != null ? sAdapterRef.get() : null;
        if (adapter != null) {
            int launcherAppHeight = XposedCompat.getIntField(adapter, "mLauncherAppHeight", 0);
            int rowSpace = XposedCompat.getIntField(adapter, "mLauncherRowSpace", 0);
            if (launcherAppHeight > 0) rowHeight = launcherAppHeight + rowSpace;
        }
        // span holds the live column and row values the knob edits. The arrays let the lambdas
        // below change them.
        final int[] span = new int[]{folder.colSpan, folder.rowSpan};

        FrameLayout overlay = new FrameLayout(ctx); overlay.setId(RESIZE_OVERLAY_ID);
        overlay.setBackgroundColor(0x22000000); overlay.setClickable(true); overlay.setElevation(240f);
        FrameLayout panel = new FrameLayout(ctx);
        GradientDrawable pbg = new GradientDrawable(); pbg.setCornerRadius(dp(ctx, 24));
        pbg.setColor(0x14FFFFFF);
        pbg.setStroke(dp(ctx, 1.5f), 0x88FFFFFF); panel.setBackground(pbg);
        // 单次提示：提醒用户拖动右下角白条；只显示一次，写入 sp 标记防重复
        SharedPreferences spMirror =
                ctx.getSharedPreferences("flipextra_mirror", Context.MODE_PRIVATE);
        // The hint pill appears only until the flag is stored. The flag is written as soon as the
        // hint is chosen, so later overlays open with the pill hidden.
        final boolean hintNeeded = !spMirror.getBoolean("resize_hint_shown_v1", false);
        if (hintNeeded) spMirror.edit().putBoolean("resize_hint_shown_v1", true).apply();

        final TextView pill = new TextView(ctx);
        pill.setText(hintNeeded ? "拖动右下角白条调整大小" : "");
        pill.setVisibility(hintNeeded ? View.VISIBLE : View.GONE);
        pill.setTextColor(0xFFFFFFFF); pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        pill.setTypeface(Typeface.DEFAULT_BOLD); pill.setGravity(Gravity.CENTER);
        pill.setPadding(dp(ctx, 10), dp(ctx, 4), dp(ctx, 10), dp(ctx, 4));
        GradientDrawable pillBg = new GradientDrawable(); pillBg.setCornerRadius(dp(ctx, 12));
        pillBg.setColor(0xB822242A); pill.setBackground(pillBg);
        FrameLayout.LayoutParams pillLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        pillLp.topMargin = dp(ctx, 6); panel.addView(pill, pillLp);

        // 右下角拖动把手：绘制一段带阴影的白色圆弧。
        final int knobSize = dp(ctx, 44);
        // Software layer type is set because the paint uses setShadowLayer on a stroke.
        View knob = new View(ctx) {
            private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final RectF arcRect = new RectF();
            {
                ringPaint.setStyle(Paint.Style.STROKE);
                ringPaint.setColor(0xFFFFFFFF);
                ringPaint.setStrokeWidth(dp(ctx, 4.5f));
                ringPaint.setStrokeCap(Paint.Cap.ROUND);
                ringPaint.setShadowLayer(dp(ctx, 3f), 0f, dp(ctx, 1f), 0x66000000);
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                float inset = dp(ctx, 7f);
                float size = Math.min(getWidth(), getHeight()) - 2f * inset;
                // The arc's square is 1.45 times the inset size and anchored at the bottom-right,
                // so only a short curve near that corner lands inside the view. The stroke sweeps
                // 66° starting at 12°.
                arcRect.set(getWidth() - inset - size * 1.45f,
                        getHeight() - inset - size * 1.45f,
                        getWidth() - inset,
                        getHeight() - inset);
                canvas.drawArc(arcRect, 12f, 66f, false, ringPaint);
            }
        };
        FrameLayout.LayoutParams knobLp = new FrameLayout.LayoutParams(knobSize, knobSize,
                Gravity.BOTTOM | Gravity.END);
        panel.addView(knob, knobLp);
        // The panel starts at the anchor's size and position. An anchor 40dp or smaller falls back
        // to span × column or row size.
        int panelWidth = anchor.getWidth() > dp(ctx, 40) ? anchor.getWidth() : span[0] * columnWidth;
        int panelHeight = anchor.getHeight() > dp(ctx, 40) ? anchor.getHeight() : span[1] * rowHeight;
        int panelLeft = anchorLoc[0] - rootLoc[0], panelTop = anchorLoc[1] - rootLoc[1];
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(panelWidth, panelHeight, Gravity.START | Gravity.TOP);
        panelLp.leftMargin = panelLeft; panelLp.topMargin = panelTop; overlay.addView(panel, panelLp);

        final float[] startRaw = new float[2]; final int[] startSpan = new int[]{span[0], span[1]};
        final boolean[] done = new boolean[]{false};
        boolean[] doneRef = done;
        // commit runs at most once, on finger up, on cancel, or on a tap on the backdrop. It saves
        // the span and relays out only if the span changed, then removes the overlay on a later
        // frame.
        Runnable commit = () -> {
            if (done[0]) return; done[0] = true;
            if (span[0] != folder.colSpan || span[1] != folder.rowSpan) {
                folder.colSpan = span[0]; folder.rowSpan = span[1];
                FlipFolderStore.updateDesktopFolderInPlace(ctx, folder);
                // 尺寸变化后保存，并清掉 span 缓存重新排版。
                FlipDesktopFolderHook.invalidateSpanCacheAndRefresh();
            }
            root.post(() -> { if (overlay.getParent() instanceof ViewGroup) ((ViewGroup) overlay.getParent()).removeView(overlay); });
        };
        final int columnWidthCopy = columnWidth;
        final int rowHeightCopy = rowHeight;
        final int adapterRightCopy = adapterRight;
        final int adapterLeftCopy = adapterLeft;
        final int adapterBottomCopy = adapterBottom;
        final int adapterTopCopy = adapterTop;
        knob.setOnTouchListener((v, event) -> {
            // After commit, the knob stops consuming touches.
            if (doneRef[0]) return false;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                startRaw[0] = event.getRawX(); startRaw[1] = event.getRawY();
                startSpan[0] = span[0]; startSpan[1] = span[1]; return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                float dx = event.getRawX() - startRaw[0]; float dy = event.getRawY() - startRaw[1];
                // Each 0.68 of a column or row dragged since touch-down changes the span by one,
                // and the store clamps the result. Example: columnWidth 120px and dx 90px give
                // round(90/81.6) = 1, so a 1-column start becomes 2.
                int nextCol = FlipFolderStore.clampSpan(startSpan[0] + Math.round(dx / (columnWidthCopy * 0.68f)));
                int nextRow = FlipFolderStore.clampSpan(startSpan[1] + Math.round(dy / (rowHeightCopy * 0.68f)));
                if (nextCol != span[0] || nextRow != span[1]) {
                    span[0] = nextCol; span[1] = nextRow;
                    v.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
                    pill.setVisibility(View.VISIBLE);
                    pill.setText(nextCol + " × " + nextRow);
                    FrameLayout.LayoutParams frameLp = (FrameLayout.LayoutParams) panel.getLayoutParams();
                    // The panel is resized to the new span, capped to the resize area, and then
                    // shifted so it stays inside that area.
                    frameLp.width = Math.min(adapterRightCopy - adapterLeftCopy, columnWidthCopy * nextCol);
                    frameLp.height = Math.min(adapterBottomCopy - adapterTopCopy, rowHeightCopy * nextRow);
                    frameLp.leftMargin = Math.max(adapterLeftCopy, Math.min(adapterRightCopy - frameLp.width, frameLp.leftMargin));
                    frameLp.topMargin = Math.max(adapterTopCopy, Math.min(adapterBottomCopy - frameLp.height, frameLp.topMargin));
                    panel.setLayoutParams(frameLp);
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) { commit.run(); return true; }
            return false;
        });
        // Tapping the dimmed backdrop outside the panel also commits.
        overlay.setOnClickListener(v -> commit.run());
        root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Recorded so dismissResizeOverlay can close it when a drag or selection starts.
        sActiveResizeBackdropRef = new WeakReference<>(overlay);
    }

    /**
     * 侧栏填充应用的长按菜单：
     *   1）移到下方一行（解绑）
     *   2）从桌面移除
     *   3）应用信息（打开系统应用信息页）
     * 菜单优先显示在应用上方，上方空间不足时改到下方。
     */
    private static void showSideAppActionMenu(View anchor, Object fillerItem, String pkg,
                                                String label, FlipFolderStore.FolderItem folder) {
        if (anchor == null || TextUtils.isEmpty(pkg)) return;
        View rootView = anchor.getRootView();
        if (!(rootView instanceof ViewGroup)) return;
        ViewGroup root = (ViewGroup) rootView;
        Context ctx = anchor.getContext();

        // 先清掉旧的
        View old = root.findViewById(SIDE_MENU_OVERLAY_ID);
        if (old != null) root.removeView(old);

        FrameLayout scrim = new FrameLayout(ctx);
        scrim.setId(SIDE_MENU_OVERLAY_ID);
        scrim.setBackgroundColor(0x28000000);
        scrim.setClickable(true);
        scrim.setElevation(250f);
        // dismiss removes the scrim on a later frame through root.post, not during the click
        // dispatch.
        Runnable dismiss = () -> root.post(() -> {
            if (scrim.getParent() instanceof ViewGroup) {
                ((ViewGroup) scrim.getParent()).removeView(scrim);
            }
        });
        scrim.setOnClickListener(x -> dismiss.run());

        LinearLayout menu = new LinearLayout(ctx);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(dp(ctx, 6), dp(ctx, 6), dp(ctx, 6), dp(ctx, 6));
        GradientDrawable menuBg = new GradientDrawable();
        menuBg.setCornerRadius(dp(ctx, 18));
        menuBg.setColor(sIsWhiteMode ? 0xF226282E : 0xF5FFFFFF);
        menuBg.setStroke(dp(ctx, 1), sIsWhiteMode ? 0x26FFFFFF : 0x1A000000);
        menu.setBackground(menuBg);
        menu.setElevation(dp(ctx, 8));

        int textColor = sIsWhiteMode ? 0xFFF2F2F7 : 0xFF1A1A1A;
        int dividerColor = sIsWhiteMode ? 0x1FFFFFFF : 0x14000000;

        // Each entry wraps its action in SideAppActionMenuClickListener, together with the menu
        // context, the filler, its package and the folder.
        menu.addView(buildSideMenuItem(ctx, "移到下方一行（解绑）", textColor, new SideAppActionMenuClickListener(
                () -> ejectSideAppFromFolder(ctx, fillerItem, pkg, folder), ctx, fillerItem, pkg, folder)));
        menu.addView(buildSideMenuDivider(ctx, dividerColor));
        menu.addView(buildSideMenuItem(ctx, "从桌面移除", 0xFFFF5252, new SideAppActionMenuClickListener(
                () -> removeSideAppFromDesktop(fillerItem, pkg), ctx, fillerItem, pkg, folder)));
        menu.addView(buildSideMenuDivider(ctx, dividerColor));
        menu.addView(buildSideMenuItem(ctx, "应用信息", textColor, new SideAppActionMenuClickListener(() -> {
            try {
                // Opens the system app details page for the package in a new task. Any failure to
                // start it is swallowed.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } catch (Throwable ignored) {}
        }, ctx, fillerItem, pkg, folder)));

        // 定位：优先放在应用上方，离顶部太近时改到下方
        int menuWidth = dp(ctx, 172);
        // menuHeight is a fixed estimate used only for placement. The menu itself wraps its
        // content.
        int menuHeight = dp(ctx, 144);
        int[] rootLoc = new int[2]; int[] anchorLoc = new int[2];
        root.getLocationInWindow(rootLoc);
        anchor.getLocationInWindow(anchorLoc);
        // The menu is centred on the anchor and placed 6dp above it. If its top would fall within
        // 32dp of the root's top, it flips to 6dp below the anchor.
        int menuLeft = anchorLoc[0] - rootLoc[0] + anchor.getWidth() / 2 - menuWidth / 2;
        int menuTop = anchorLoc[1] - rootLoc[1] - menuHeight - dp(ctx, 6);
        if (menuTop < dp(ctx, 32)) {
            menuTop = anchorLoc[1] - rootLoc[1] + anchor.getHeight() + dp(ctx, 6);
        }
        // 右边界约束到 RecyclerView 范围内
        int adapterRight = root.getWidth() - dp(ctx, 8);
        View recycle = getAdapterRecyclerView();
        if (recycle != null && recycle.getWidth() > dp(ctx, 160)) {
            int[] rl = new int[2];
            recycle.getLocationInWindow(rl);
            adapterRight = Math.min(adapterRight, rl[0] - rootLoc[0] + recycle.getWidth() - dp(ctx, 4));
        }
        // The final clamps keep at least 8dp on the left, the right edge inside the RecyclerView
        // bound, and the top between 28dp and 12dp above the root's bottom.
        menuLeft = Math.max(dp(ctx, 8), Math.min(adapterRight - menuWidth, menuLeft));
        menuTop = Math.max(dp(ctx, 28), Math.min(root.getHeight() - menuHeight - dp(ctx, 12), menuTop));

        FrameLayout.LayoutParams menuLp = new FrameLayout.LayoutParams(menuWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP);
        menuLp.leftMargin = menuLeft;
        menuLp.topMargin = menuTop;
        scrim.addView(menu, menuLp);

        root.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Closes the side-app menu the clicked entry stands in, then runs that entry's action. */
    static void handleSideAppActionMenuClick(Runnable action, Context context, Object target, String packageName,
                                             FlipFolderStore.FolderItem item, View view) {
        // The scrim is looked up by id on the clicked view's root and removed on a later frame,
        // while the action runs immediately. The action therefore runs while the menu is still
        // attached.
        View root = view.getRootView();
        root.post(() -> {
            View scrim = root.findViewById(SIDE_MENU_OVERLAY_ID);
            if (scrim != null && scrim.getParent() instanceof ViewGroup) {
                ((ViewGroup) scrim.getParent()).removeView(scrim);
            }
        });
        action.run();
    }

    private static TextView buildSideMenuItem(Context ctx, String text, int color,
                                              View.OnClickListener click) {
        TextView item = new TextView(ctx);
        item.setText(text);
        item.setTextColor(color);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        item.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        item.setPadding(dp(ctx, 12), dp(ctx, 11), dp(ctx, 12), dp(ctx, 11));
        item.setOnClickListener(click);
        return item;
    }

    private static View buildSideMenuDivider(Context ctx, int color) {
        View v = new View(ctx);
        v.setBackgroundColor(color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lp.leftMargin = dp(ctx, 10);
        lp.rightMargin = dp(ctx, 10);
        v.setLayoutParams(lp);
        return v;
    }

    /** 侧栏操作：按文件夹两侧的真实应用重新定位该应用在原始列表中的位置，并同步给 presenter。 */
    private static void ejectSideAppFromFolder(Context ctx, Object fillerItem, String pkg,
                                               FlipFolderStore.FolderItem folder) {
        Object adapter = sAdapterRef != null ? sAdapterRef.get() : null;
        // Every input must be present, and the app must be in the cached raw list. Otherwise
        // nothing changes.
        if (adapter == null || sLastRawShortcutList == null || fillerItem == null || folder == null) return;
        int fromRaw = indexOfPkgInList(sLastRawShortcutList, pkg);
        if (fromRaw < 0) return;

        @SuppressWarnings("unchecked")
        List<Object> items = (List<Object>) XposedCompat.getField(adapter, "mAppItems");
        int headerOffset = XposedCompat.getIntField(adapter, "headerOffset", 1);
        // The folder's placeholder package, used to find the folder's position in the adapter
        // list.
        String vPkg = FlipFolderStore.pkgFromFolderId(folder.id);

        // 文件夹在 mAppItems 中的位置
        int folderPos = -1;
        if (items != null) {
            for (int i = headerOffset; i < items.size() - 1; i++) {
                if (vPkg.equals((String) XposedCompat.callMethod(items.get(i), "getPackageName"))) { folderPos = i; break; }
            }
        }

        // 从 raw 中移除该应用
        Object moved = sLastRawShortcutList.remove(fromRaw);

        // 目标位置：
        //   * 文件夹右侧第一个真实应用之后；
        //   * 否则文件夹左侧第一个真实应用的位置；
        //   * 都没有：放到开头
        String targetRightPkg = null;
        String targetLeftPkg = null;
        if (folderPos >= 0) {
            for (int i = folderPos + 1; i < items.size() - 1; i++) {
                String p = (String) XposedCompat.callMethod(items.get(i), "getPackageName");
                if (!TextUtils.isEmpty(p) && !FlipFolderStore.isVirtualFolderPkg(p)) { targetRightPkg = p; break; }
            }
            for (int i = folderPos - 1; i >= headerOffset; i--) {
                String p = (String) XposedCompat.callMethod(items.get(i), "getPackageName");
                if (!TextUtils.isEmpty(p) && !FlipFolderStore.isVirtualFolderPkg(p)) { targetLeftPkg = p; break; }
            }
        }

        int targetRaw;
        if (targetRightPkg != null) {
            int idx = indexOfPkgInList(sLastRawShortcutList, targetRightPkg);
            // Example: raw [A,F1,F2,B], where F1 and F2 fill folder X after A, and B is the first
            // real app right of X. Ejecting F1 leaves [A,F2,B], B is at 2, so F1 goes to 3, giving
            // [A,F2,B,F1] and updateAppIndex(1, 3, F1).
            targetRaw = idx >= 0 ? idx + 1 : sLastRawShortcutList.size();
        } else if (targetLeftPkg != null) {
            int idx = indexOfPkgInList(sLastRawShortcutList, targetLeftPkg);
            // With only a left neighbour, the app takes that neighbour's index, which puts it just
            // before the neighbour.
            targetRaw = idx >= 0 ? idx : 0;
        } else {
            targetRaw = 0;
        }
        targetRaw = Math.max(0, Math.min(sLastRawShortcutList.size(), targetRaw));
        sLastRawShortcutList.add(targetRaw, moved);

        // 同步到 presenter 持久层
        Object presenter = XposedCompat.getField(adapter, "mAppPresenter");
        if (presenter != null && fromRaw != targetRaw) {
            XposedCompat.callMethod(presenter, "updateAppIndex", fromRaw, targetRaw, fillerItem);
        }
        // The desktop is rebuilt from the edited raw list, so the fillers are recomputed.
        invalidateSpanCacheAndRefresh();
    }

    /** 从桌面移除：调用 presenter.removeApp，并从 sLastRawShortcutList 删掉这一项 */
    private static void removeSideAppFromDesktop(Object fillerItem, String pkg) {
        Object adapter = sAdapterRef != null ? sAdapterRef.get() : null;
        if (adapter == null || fillerItem == null) return;
        Object presenter = XposedCompat.getField(adapter, "mAppPresenter");
        // The host's presenter handles the removal.
        if (presenter != null) {
            XposedCompat.callMethod(presenter, "removeApp", fillerItem);
        }
        // The cached entry is dropped too, otherwise the following replay of sLastRawShortcutList
        // would put the app back.
        if (sLastRawShortcutList != null && !TextUtils.isEmpty(pkg)) {
            for (int i = sLastRawShortcutList.size() - 1; i >= 0; i--) {
                if (pkg.equals((String) XposedCompat.callMethod(sLastRawShortcutList.get(i), "getPackageName"))) {
                    sLastRawShortcutList.remove(i);
                    break;
                }
            }
        }
        invalidateSpanCacheAndRefresh();
    }

    private static List<Object> foldShortcuts(ClassLoader cl, Context ctx, List<Object> raw,
                                               List<FlipFolderStore.FolderItem> folders) {
        // Real packages are collected and reported before hidden apps are dropped, so the report
        // includes apps hidden by folders.
        Set<String> realPkgs = new HashSet<>();
        for (Object item : raw) {
            String pkg = (String) XposedCompat.callMethod(item, "getPackageName");
            if (!TextUtils.isEmpty(pkg) && !FlipFolderStore.isVirtualFolderPkg(pkg)) realPkgs.add(pkg);
        }
        FlipFolderStore.reportOuterDesktopPackages(ctx, realPkgs);
        // 命中任一文件夹 hiddenFromDesktop 的 App 从主桌面列表中剔除。
        Set<String> hidden = new HashSet<>();
        for (FlipFolderStore.FolderItem f : folders) {
            if (f != null && f.hiddenFromDesktop != null) hidden.addAll(f.hiddenFromDesktop);
        }
        List<Object> filtered = new ArrayList<>(raw.size());
        for (Object item : raw) {
            String pkg = (String) XposedCompat.callMethod(item, "getPackageName");
            // Hidden apps are matched by package, so every shortcut of a hidden package is
            // dropped.
            if (!TextUtils.isEmpty(pkg) && hidden.contains(pkg)) continue;
            filtered.add(item);
        }
        raw = filtered;
        // 重新计算前清掉上次的侧栏填充缓存。
        sSideFillerApps.clear();
        List<FlipFolderStore.FolderItem> sorted = new ArrayList<>(folders);
        // Folders are placed in ascending anchorIndex order, so earlier placeholders and filler
        // removals are already reflected when later anchors are applied. Negative anchors sort
        // last and append at the end.
        Collections.sort(sorted, (a, b) -> Integer.compare(a.anchorIndex >= 0 ? a.anchorIndex : Integer.MAX_VALUE,
                b.anchorIndex >= 0 ? b.anchorIndex : Integer.MAX_VALUE));
        int placed = 0;
        for (FlipFolderStore.FolderItem folder : sorted) {
            Object virtual = createVirtualFolderShortcut(cl, ctx, folder);
            if (virtual == null) continue;
            int anchor = folder.anchorIndex >= 0 ? folder.anchorIndex : raw.size();
            if (anchor < 0) anchor = 0;
            if (anchor > raw.size()) anchor = raw.size();
            // 大文件夹：当前行放不下时挪到下一行开头，并按设置在右侧补齐侧栏填充应用。
            if (folder.isLarge()) {
                // Side filling applies only when it is enabled in settings and the folder is
                // narrower than 3 columns and taller than one row. Such a folder then takes a full
                // row.
                boolean sideFill = FlipFolderStore.isSideAutoFillEnabled(ctx)
                        && folder.colSpan < 3 && folder.rowSpan > 1;
                int underSlots = sideFill ? 3 : folder.colSpan;
                // 累计 anchor 之前各项在当前行已占的列数
                int usedCols = 0;
                // Walks the items before the anchor to find the column where the anchor would
                // land. Each item counts as 1 column, or as its folder's width (3 if it already
                // has fillers), wrapping at 3. Example: app, app, 2-wide folder, app gives 1, 2,
                // then an overflow reset to 0 plus 2, then 0.
                for (int i = 0; i < anchor; i++) {
                    String p = (String) XposedCompat.callMethod(raw.get(i), "getPackageName");
                    int w = 1;
                    if (FlipFolderStore.isVirtualFolderPkg(p)) {
                        String id = FlipFolderStore.folderIdFromPkg(p);
                        for (FlipFolderStore.FolderItem other : sorted) {
                            if (other.id.equals(id)) {
                                w = sSideFillerApps.containsKey(other.id) ? 3 : other.colSpan;
                                break;
                            }
                        }
                    }
                    if (usedCols + w > 3) { usedCols = 0; }
                    usedCols = (usedCols + w) % 3;
                }
                // If the folder won't fit in what is left of the current row, the anchor moves
                // past the 3 - usedCols items that finish that row. Example: usedCols 2 with a
                // 2-wide folder moves the anchor one item later.
                if (usedCols != 0 && usedCols + underSlots > 3) {
                    anchor = Math.min(raw.size(), anchor + (3 - usedCols));
                }
                if (sideFill) {
                    // 从文件夹位置往后取 (3-colSpan) × rowSpan 个应用作侧栏填充，直接从列表移除；
                    // 大文件夹不能作为填充项。
                    int fillCount = (3 - folder.colSpan) * folder.rowSpan;
                    List<Object> fillers = new ArrayList<>(fillCount);
                    int scan = anchor;
                    while (fillers.size() < fillCount && scan < raw.size()) {
                        String ppkg = (String) XposedCompat.callMethod(raw.get(scan), "getPackageName");
                        boolean vp = FlipFolderStore.isVirtualFolderPkg(ppkg);
                        boolean isLarge = false;
                        if (vp) {
                            FlipFolderStore.FolderItem nested = findFolderByPkg(ctx, ppkg);
                            isLarge = nested != null && nested.isLarge();
                        }
                        // raw.remove shifts the next item into scan, so scan advances only when a
                        // large folder is skipped. Small folders can become fillers.
                        if (!isLarge) fillers.add(raw.remove(scan)); else scan++;
                    }
                    // A folder for which no fillers were found stays out of the map and keeps its
                    // colSpan width.
                    if (!fillers.isEmpty()) sSideFillerApps.put(folder.id, fillers);
                }
            }
            // Clamped again because filler removal may have shortened the list past the anchor.
            if (anchor > raw.size()) anchor = raw.size();
            // Inserted at the index where the fillers started, so the placeholder takes their
            // place in the list.
            raw.add(anchor, virtual);
            placed++;
        }
        XposedCompat.log(TAG + ": inserted " + placed + "/" + folders.size()
                + " desktop folders (alwaysAutoFill, sideFilled=" + sSideFillerApps.size()
                + ", total=" + raw.size() + ")");
        return raw;
    }

    /** 响应请求，上报当前外屏桌面上的真实应用包名。 */
    private static void reportCurrentStandaloneApps(Context ctx) {
        // Answers the request broadcast from the cached raw list, without folder placeholders.
        // Hidden apps are included because the cache holds the unfiltered list.
        if (ctx == null || sLastRawShortcutList == null) return;
        Set<String> pkgs = new HashSet<>();
        for (Object item : sLastRawShortcutList) {
            String pkg = (String) XposedCompat.callMethod(item, "getPackageName");
            if (!TextUtils.isEmpty(pkg) && !FlipFolderStore.isVirtualFolderPkg(pkg)) pkgs.add(pkg);
        }
        FlipFolderStore.reportOuterDesktopPackages(ctx, pkgs);
    }

    /** 文件夹数据变化后，清空缓存并按最新应用列表重建外屏桌面。 */
    private static void reloadDesktopApps() {
        // Unlike refreshAdapter, this clears the span caches and the recycled view pool so every
        // item is rebound from scratch. It also prefers the model's currently showing list over
        // the cached copy.
        Object adapter = sAdapterRef != null ? sAdapterRef.get() : null;
        if (adapter == null) return;
        try {
            invalidateSpanCacheOnly(adapter);
            Object recycleView = XposedCompat.getField(adapter, "mRecycleview");
            if (recycleView != null) {
                Object pool = XposedCompat.callMethod(recycleView, "getRecycledViewPool");
                if (pool != null) XposedCompat.callMethod(pool, "clear");
            }
            List<Object> items = null;
            Object presenter = XposedCompat.getField(adapter, "mAppPresenter");
            if (presenter != null) {
                Object model = XposedCompat.getField(presenter, "mLauncherModel");
                if (model != null) {
                    Object liveData = XposedCompat.callMethod(model, "getShowingAppListLiveData");
                    Object value = liveData != null ? XposedCompat.callMethod(liveData, "getValue") : null;
                    // A missing or empty live-data value falls back to sLastRawShortcutList.
                    if (value instanceof List && !((List<?>) value).isEmpty()) items = new ArrayList<>((List<Object>) value);
                }
            }
            if (items == null && sLastRawShortcutList != null) items = new ArrayList<>(sLastRawShortcutList);
            // Calling onShowAppList goes through the hook above, which refolds the list with the
            // current folder data.
            if (items != null) XposedCompat.callMethod(adapter, "onShowAppList", items);
            if (recycleView instanceof View) ((View) recycleView).requestLayout();
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": reloadDesktopApps failed, fallback refresh: " + t);
            invalidateSpanCacheAndRefresh();
        }
    }

    /**
     * Drops the lookup's span index and span group caches so rows are recomputed with the new
     * spans. Any error is ignored.
     */
    private static void invalidateSpanCacheOnly(Object adapter) {
        if (adapter == null) return;
        try {
            Object recycleView = XposedCompat.getField(adapter, "mRecycleview");
            if (recycleView == null) return;
            Object nativeLayoutManager = XposedCompat.callMethod(recycleView, "getLayoutManager");
            if (nativeLayoutManager == null) return;
            Object nativeLookup = XposedCompat.callMethod(nativeLayoutManager, "getSpanSizeLookup");
            if (nativeLookup == null) return;
            XposedCompat.callMethod(nativeLookup, "invalidateSpanIndexCache");
            XposedCompat.callMethod(nativeLookup, "invalidateSpanGroupIndexCache");
        } catch (Throwable ignored) {}
    }

    /**
     * Replays the cached raw list after clearing the span caches. Unlike reloadDesktopApps, it
     * neither reads the model nor clears recycled views.
     */
    private static void invalidateSpanCacheAndRefresh() {
        Object adapter = sAdapterRef != null ? sAdapterRef.get() : null;
        if (adapter == null) return;
        try {
            invalidateSpanCacheOnly(adapter);
            refreshAdapter();
            Object recycleView = XposedCompat.getField(adapter, "mRecycleview");
            if (recycleView instanceof View) ((View) recycleView).requestLayout();
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": invalidateSpanCacheAndRefresh failed: " + t);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object createVirtualFolderShortcut(ClassLoader cl, Context ctx, FlipFolderStore.FolderItem folder) {
        // Builds a host shortcut whose package and component point at the folder's placeholder
        // package. Any failure returns null, and foldShortcuts then skips that folder.
        try {
            Class<?> shortcutClass = cl.loadClass(CLS_SHORTCUT_INFO);
            Class<?> typeClass = cl.loadClass("com.miui.fliphome.shortcut.ShortcutType");
            Class<?> componentKeyClass = cl.loadClass(CLS_COMPONENT_KEY);
            String pkg = FlipFolderStore.pkgFromFolderId(folder.id);
            String label = TextUtils.isEmpty(folder.name) ? "文件夹" : folder.name;
            ComponentName component = new ComponentName(pkg, "FolderActivity");
            Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(component);
            UserHandle user = android.os.Process.myUserHandle();
            Object type = null;
            // The shortcut type is the enum constant named APP or NORMAL, ignoring case, or else
            // the first constant.
            Object[] values = typeClass.getEnumConstants();
            if (values != null) {
                for (Object v : values) {
                    String name = v.toString();
                    if ("APP".equalsIgnoreCase(name) || "NORMAL".equalsIgnoreCase(name)) { type = v; break; }
                }
                if (type == null && values.length > 0) type = values[0];
            }
            Object shortcut = null;
            try {
                Constructor<?> full = shortcutClass.getDeclaredConstructor(ComponentName.class, Long.class, Integer.class,
                        String.class, String.class, long.class, Intent.class, typeClass, long.class);
                full.setAccessible(true);
                // The second argument is -1000 minus the absolute hash of the folder id, and the
                // label falls back to a default folder name when the name is empty.
                shortcut = full.newInstance(component, -1000L - Math.abs(folder.id.hashCode()), 0, label, pkg,
                        0L, intent, type, 0L);
            } catch (Throwable ignored) {}
            // If the nine-argument constructor isn't present or throws, the (ComponentName,
            // UserHandle) constructor is used, and title and package are set afterwards.
            if (shortcut == null) {
                Constructor<?> small = shortcutClass.getDeclaredConstructor(ComponentName.class, UserHandle.class);
                small.setAccessible(true);
                shortcut = small.newInstance(component, user);
                invokeOrSet(shortcut, "setTitle", "title", label);
                invokeOrSet(shortcut, "setPackageName", "packageName", pkg);
            }
            Object componentKey = null;
            try {
                Constructor<?> keyCtor = componentKeyClass.getDeclaredConstructor(ComponentName.class, UserHandle.class);
                keyCtor.setAccessible(true);
                componentKey = keyCtor.newInstance(component, user);
            } catch (Throwable ignored) {}
            // Falls back to any declared single-argument ComponentName constructor when the
            // two-argument one is unavailable.
            if (componentKey == null) {
                for (Constructor<?> c : componentKeyClass.getDeclaredConstructors()) {
                    if (c.getParameterTypes().length == 1 && c.getParameterTypes()[0] == ComponentName.class) {
                        c.setAccessible(true); componentKey = c.newInstance(component); break;
                    }
                }
            }
            if (componentKey != null) invokeOrSet(shortcut, "setComponentKey", "componentKey", componentKey);
            // A 64dp folder icon is rendered now with the current palette and stored on the
            // shortcut.
            invokeOrSet(shortcut, "setIconDrawable", "iconDrawable",
                    FlipFolderStore.renderDesktopFolderIcon(ctx, folder, dp(ctx, 64), sIsWhiteMode));
            return shortcut;
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": createVirtualFolderShortcut failed: " + t);
            return null;
        }
    }

    private static void invokeOrSet(Object object, String methodName, String fieldName, Object value) {
        try {
            // Calls the first public one-argument method with this name. Only if none exists, or
            // the call throws, does it set the field of that name declared directly on the runtime
            // class. Both failures are ignored.
            for (Method m : object.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterTypes().length == 1) { m.invoke(object, value); return; }
            }
        } catch (Throwable ignored) {}
        try {
            Field f = object.getClass().getDeclaredField(fieldName);
            f.setAccessible(true); f.set(object, value);
        } catch (Throwable ignored) {}
    }

    private static void refreshAdapter() {
        Object adapter = sAdapterRef != null ? sAdapterRef.get() : null;
        // Does nothing before the first list is cached. It passes a fresh copy, so the host never
        // holds the cached list itself.
        if (adapter == null || sLastRawShortcutList == null) return;
        XposedCompat.callMethod(adapter, "onShowAppList", new ArrayList<>(sLastRawShortcutList));
    }

    private static FlipFolderStore.FolderItem findFolderByPkg(Context ctx, String pkg) {
        String id = FlipFolderStore.folderIdFromPkg(pkg);
        // Returns null when the package maps to no folder id or the context is missing.
        return id == null || ctx == null ? null : FlipFolderStore.findDesktopFolderFast(ctx, id);
    }

    private static Context getAdapterContext(Object adapter) {
        // The context comes from the adapter's RecyclerView, and is null until that field holds a
        // View.
        Object rv = XposedCompat.getField(adapter, "mRecycleview");
        return rv instanceof View ? ((View) rv).getContext() : null;
    }

    private static View getAdapterRecyclerView() {
        // Returns null once the adapter has been collected or its RecyclerView field isn't a View.
        Object adapter = sAdapterRef != null ? sAdapterRef.get() : null;
        if (adapter == null) return null;
        Object rv = XposedCompat.getField(adapter, "mRecycleview");
        return rv instanceof View ? (View) rv : null;
    }

    private static ImageView createRoundedIcon(Context ctx, String pkg, int size) {
        ImageView icon = new ImageView(ctx); icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Drawable d = FlipFolderStore.loadAppIcon(ctx, pkg); if (d != null) icon.setImageDrawable(d);
        // Clips to a rounded outline at 24% of the requested size. A package with no loadable icon
        // leaves an empty image view.
        float cornerRadius = size * 0.24f;
        icon.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        icon.setClipToOutline(true); return icon;
    }

    private static int dp(Context ctx, float value) {
        // Converts dp to pixels for the context's display and rounds to the nearest pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, ctx.getResources().getDisplayMetrics()));
    }
}

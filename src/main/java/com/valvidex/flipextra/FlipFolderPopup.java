/*
 * Shows a folder's apps in a full-window overlay added to the anchor's root view: a titled card
 * holding a scrollable three-column grid of app icons. show builds the backdrop, card and grid,
 * records the active overlay in static fields, and registers layout and display listeners that
 * reposition the card. A single remove runnable tears all of this down. dispatchActivityTouch and
 * isInterceptingTouch read the static fields to route touches to the overlay, and a tap outside
 * the card dismisses it. Long-pressing a cell starts a drag that reorders the folder's package
 * list on release.
 */
package com.valvidex.flipextra;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class FlipFolderPopup {
    private static final String TAG = "FlipExtra/FolderPopup";
    /**
     * View id given to the backdrop so that a later show call can find and remove an overlay
     * already attached to the same root view.
     */
    private static final int OVERLAY_TAG_ID = 0x5f464c44;

    /**
     * These fields describe the overlay currently shown; they are written by show and cleared by
     * its remove runnable. They are volatile because the touch routing methods read them.
     */
    private static volatile FrameLayout sActiveBackdrop;
    private static volatile View sActiveCard;
    private static volatile Runnable sActiveDismiss;
    /**
     * Set when a tap outside the card has dismissed the overlay, so the rest of that gesture is
     * consumed until it ends.
     */
    private static volatile boolean sSwallowUntilUp = false;

    /**
     * True while an overlay is attached or a dismissing gesture is still in progress, telling the
     * caller that touches belong to the overlay.
     */
    public static boolean isInterceptingTouch() {
        return sActiveBackdrop != null || sSwallowUntilUp;
    }

    /**
     * Returns true when the overlay consumed the event and false when no overlay is active. A DOWN
     * outside the card's screen bounds runs the dismiss runnable and starts swallowing. Every
     * other event, including a DOWN inside the card, is forwarded to the backdrop.
     */
    public static boolean dispatchActivityTouch(MotionEvent event) {
        if (event == null) return false;
        int action = event.getActionMasked();
        // Consumes every event of the dismissing gesture, including its final UP or CANCEL, so
        // nothing beneath the overlay receives the tail of that tap.
        if (sSwallowUntilUp) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                sSwallowUntilUp = false;
            }
            return true;
        }
        FrameLayout backdrop = sActiveBackdrop;
        if (backdrop == null) return false;
        if (action == MotionEvent.ACTION_DOWN) {
            View card = sActiveCard;
            boolean inside = false;
            // The hit test uses the glass surface recorded in sActiveCard, not the whole card. A
            // tap on the title above the surface therefore counts as outside. An unmeasured
            // surface also counts as outside.
            if (card != null && card.getWidth() > 0 && card.getHeight() > 0) {
                int[] loc = new int[2];
                card.getLocationOnScreen(loc);
                float x = event.getRawX();
                float y = event.getRawY();
                inside = x >= loc[0] && x <= loc[0] + card.getWidth()
                        && y >= loc[1] && y <= loc[1] + card.getHeight();
            }
            if (!inside) {
                sSwallowUntilUp = true;
                Runnable dismiss = sActiveDismiss;
                if (dismiss != null) dismiss.run();
                return true;
            }
        }
        try {
            // Exceptions thrown by the overlay's views are dropped here; the event is still
            // reported as consumed.
            backdrop.dispatchTouchEvent(event);
        } catch (Throwable ignored) {
        }
        return true;
    }

    private FlipFolderPopup() {
    }

    /**
     * Does nothing without an anchor or folder. Any exception during construction is logged, not
     * rethrown. onPackagesChanged runs after a launch changes the folder order or after a drag
     * reorder.
     */
    public static void show(View anchor, View folderSourceView, FlipFolderStore.FolderItem folder, boolean dark, Runnable onPackagesChanged) {
        if (anchor == null || folder == null) return;
        try {
            View rootView = anchor.getRootView();
            if (!(rootView instanceof ViewGroup)) {
                Log.w(TAG, "anchor rootView is not a ViewGroup");
                return;
            }
            ViewGroup host = (ViewGroup) rootView;
            Context context = anchor.getContext();
            // Only one overlay is kept per root view: an earlier one still active is torn down
            // (listeners and blur released), then detached immediately, without its fade-out.
            View existing = host.findViewById(OVERLAY_TAG_ID);
            if (existing != null) {
                Runnable dismiss = sActiveDismiss;
                if (existing == sActiveBackdrop && dismiss != null) dismiss.run();
                host.removeView(existing);
            }

            int hostWidth = host.getWidth();
            int hostHeight = host.getHeight();
            // Before the host has been laid out its size is 0, so the display metrics stand in for
            // it.
            if (hostWidth <= 0) hostWidth = context.getResources().getDisplayMetrics().widthPixels;
            if (hostHeight <= 0) hostHeight = context.getResources().getDisplayMetrics().heightPixels;
            Rect safeRect = computeSafeRect(host, folderSourceView, hostWidth, hostHeight, context);

            int accentColor = dark ? 0xffffffff : 0xff1a1c20;
            int titleShadow = dark ? 0x70000000 : 0x00000000;
            int strokeColor = dark ? 0x55ffffff : 0x30000000;

            View blurSource = folderSourceView;
            // RenderEffect exists from API 31 onward. On older versions the source view simply
            // stays sharp. The remove runnable clears the effect again.
            if (blurSource != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    View blurTarget = blurSource;
                    blurTarget.setRenderEffect(RenderEffect.createBlurEffect(46f, 46f, Shader.TileMode.CLAMP));
                } catch (Throwable ignored) {
                }
            }

            FrameLayout backdrop = new FrameLayout(context);
            backdrop.setId(OVERLAY_TAG_ID);
            backdrop.setBackgroundColor(dark ? 0x24000000 : 0x14000000);
            backdrop.setClickable(true);
            backdrop.setFocusable(true);
            // The high elevation draws the backdrop above the host's other children.
            backdrop.setElevation(220f);

            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            // Single-element arrays let the remove lambda see listeners that are created only
            // after it is defined, and null them once unregistered.
            DisplayManager.DisplayListener[] displayListener = new DisplayManager.DisplayListener[1];
            ViewTreeObserver.OnGlobalLayoutListener[] layoutListener = new ViewTreeObserver.OnGlobalLayoutListener[1];

            // Shared teardown used by the backdrop, the cells and dispatchActivityTouch. The
            // static state is cleared only if this backdrop is still the active one, so a late
            // dismissal of an older overlay cannot wipe a newer overlay's state. After the
            // listeners and blur are released, the backdrop fades out over 140 ms and then
            // detaches itself.
            Runnable remove = () -> {
                if (sActiveBackdrop == backdrop) {
                    sActiveBackdrop = null;
                    sActiveCard = null;
                    sActiveDismiss = null;
                }
                if (displayManager != null && displayListener[0] != null) {
                    try {
                        displayManager.unregisterDisplayListener(displayListener[0]);
                    } catch (Throwable ignored) {
                    }
                    displayListener[0] = null;
                }
                if (layoutListener[0] != null) {
                    try {
                        host.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener[0]);
                    } catch (Throwable ignored) {
                    }
                    layoutListener[0] = null;
                }
                if (folderSourceView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        folderSourceView.setRenderEffect(null);
                    } catch (Throwable ignored) {
                    }
                }
                backdrop.animate()
                        .alpha(0f)
                        .setDuration(140)
                        .setInterpolator(new DecelerateInterpolator())
                        .withEndAction(() -> {
                            if (backdrop.getParent() instanceof ViewGroup) {
                                ((ViewGroup) backdrop.getParent()).removeView(backdrop);
                            }
                        })
                        .start();
            };
            backdrop.setOnClickListener(v -> remove.run());
            // Consumes every touch that reaches the backdrop itself and dismisses on UP. It also
            // keeps ancestors from intercepting, so a scrolling parent cannot steal the gesture.
            backdrop.setOnTouchListener((v, ev) -> {
                if (v.getParent() != null) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    remove.run();
                }
                return true;
            });

            int insetMargin = dp(context, 8);
            int bottomMargin = dp(context, 14);
            // The card is never narrower than 210dp or shorter than 220dp, even when the safe rect
            // is smaller. It is 8dp narrower than the rect on each side and leaves 14dp top and
            // bottom.
            int safeWidth = Math.max(dp(context, 210), safeRect.width() - insetMargin * 2);
            int maxCardHeight = Math.max(dp(context, 220), safeRect.height() - bottomMargin * 2);

            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setClickable(false);

            TextView titleView = new TextView(context);
            titleView.setText(TextUtils.isEmpty(folder.name) ? "文件夹" : folder.name);
            titleView.setTextColor(accentColor);
            titleView.setShadowLayer(4f, 0f, 1.5f, titleShadow);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.bottomMargin = dp(context, 10);
            card.addView(titleView, titleParams);

            LinearLayout surface = new LinearLayout(context);
            surface.setOrientation(LinearLayout.VERTICAL);
            surface.setGravity(Gravity.CENTER_HORIZONTAL);
            surface.setPadding(0, 0, 0, 0);
            surface.setClickable(true);
            // Returns false so the event still reaches the cells and scroll view. Disallowing
            // interception keeps parents from taking over a scroll or drag that starts on the
            // surface.
            surface.setOnTouchListener((v, ev) -> {
                if (v.getParent() != null) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            });
            surface.setClipChildren(true);
            surface.setClipToPadding(true);

            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(context, 24));
            background.setColor(dark ? 0x6630333b : 0xa8f2f4f8);
            background.setStroke(dp(context, 1), strokeColor);
            surface.setBackground(background);
            // The gradient is set before and again after the glass call, so the rounded
            // translucent background is in place whatever the call does to the surface's
            // background.
            WidgetGlassHook.applyNativeGlassToCard(surface, !dark, dp(context, 24));
            surface.setBackground(background);
            surface.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(context, 24));
                }
            });
            surface.setClipToOutline(true);

            ScrollView scrollView = new ScrollView(context);
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setVerticalFadingEdgeEnabled(true);
            scrollView.setFadingEdgeLength(dp(context, 18));
            scrollView.setClipChildren(true);
            scrollView.setClipToPadding(false);

            LinearLayout grid = new LinearLayout(context);
            grid.setOrientation(LinearLayout.VERTICAL);
            grid.setPadding(dp(context, 14), dp(context, 16), dp(context, 14), dp(context, 16));
            grid.setClipChildren(false);
            grid.setClipToPadding(false);
            scrollView.addView(grid);

            List<View> cellViews = new ArrayList<>();
            // Rebuilds the grid from folder.packages. It runs once at creation and again after
            // each drag reorder, calling itself through run(). cellViews is refilled in package
            // order, so its positions match package indexes for the drag hit test.
            Runnable rebuild = new Runnable() {
                @Override
                public void run() {
                    grid.removeAllViews();
                    cellViews.clear();
                    List<String> packages = folder.packages;
                    // Icon size is a third of the width left after 56dp of padding, held between
                    // 42dp and 54dp. At density 1 with safeWidth 300 the share is (300-56)/3 = 81,
                    // capped to 54; with safeWidth 210 it is 51.
                    int cellWidth = Math.min(dp(context, 54), Math.max(dp(context, 42), (safeWidth - dp(context, 56)) / 3));
                    // Rows are the package count divided by three, rounded up: 7 packages give
                    // (7+2)/3 = 3 rows. An empty folder gives 0 rows and an empty grid.
                    int rows = (packages.size() + 2) / 3;
                    for (int row = 0; row < rows; row++) {
                        LinearLayout rowLayout = new LinearLayout(context);
                        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                        rowLayout.setWeightSum(3);
                        rowLayout.setClipChildren(false);
                        rowLayout.setClipToPadding(false);
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        if (row > 0) rowParams.topMargin = dp(context, 12);
                        rowLayout.setLayoutParams(rowParams);
                        for (int col = 0; col < 3; col++) {
                            int index = row * 3 + col;
                            LinearLayout cell = new LinearLayout(context);
                            cell.setOrientation(LinearLayout.VERTICAL);
                            cell.setGravity(Gravity.CENTER_HORIZONTAL);
                            cell.setPadding(dp(context, 3), dp(context, 2), dp(context, 3), dp(context, 2));
                            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                            // Slots past the last package stay as empty weighted cells, so the
                            // last row keeps three equal columns. Those empty cells are not added
                            // to cellViews.
                            if (index < packages.size()) {
                                String pkg = packages.get(index);
                                ImageView icon = new ImageView(context);
                                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                Drawable drawable = FlipFolderStore.loadAppIcon(context, pkg);
                                if (drawable != null) icon.setImageDrawable(drawable);
                                float radius = cellWidth * 0.24f;
                                icon.setOutlineProvider(new ViewOutlineProvider() {
                                    @Override
                                    public void getOutline(View view, Outline outline) {
                                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                                    }
                                });
                                icon.setClipToOutline(true);
                                cell.addView(icon, new LinearLayout.LayoutParams(cellWidth, cellWidth));

                                TextView label = new TextView(context);
                                label.setText(FlipFolderStore.loadAppLabel(context, pkg));
                                label.setTextColor(accentColor);
                                label.setShadowLayer(3f, 0f, 1f, titleShadow);
                                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
                                label.setSingleLine(true);
                                label.setEllipsize(TextUtils.TruncateAt.END);
                                label.setGravity(Gravity.CENTER);
                                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                labelParams.topMargin = dp(context, 5);
                                cell.addView(label, labelParams);
                                cell.setOnClickListener(v -> {
                                    // The overlay is dismissed before the app is launched.
                                    remove.run();
                                    FlipFolderStore.launchApp(context, pkg);
                                    // Record the launch; notify when the folder order changed.
                                    if (FlipFolderStore.recordSmartLaunch(context, folder, false, pkg) && onPackagesChanged != null) {
                                        onPackagesChanged.run();
                                    }
                                });
                                cellViews.add(cell);
                                Context dragContext = context;
                                List<View> cells = cellViews;
                                FlipFolderStore.FolderItem dragFolder = folder;
                                // The reorder callback first persists the new order, then rebuilds
                                // this grid with fresh indexes, then notifies the caller.
                                attachGridDragReorder(dragContext, cell, index, cells, dragFolder, () -> {
                                    FlipFolderStore.updateDesktopFolderInPlace(dragContext, dragFolder);
                                    run();
                                    if (onPackagesChanged != null) onPackagesChanged.run();
                                });
                            }
                            rowLayout.addView(cell, cellParams);
                        }
                        grid.addView(rowLayout);
                    }
                }
            };
            rebuild.run();
            surface.addView(scrollView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            card.addView(surface, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                    safeWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
            // Centres the card horizontally in the safe rect. When safeWidth is clamped up to
            // 210dp the margin can fall left of the rect.
            cardParams.leftMargin = safeRect.left + (safeRect.width() - safeWidth) / 2;
            // Estimates the card height as 130dp plus 88dp per row, capped at the card's maximum,
            // and centres that estimate vertically. It is never closer than 14dp to the rect's
            // top. For example, 7 apps give 130 + 3*88 = 394dp.
            int maxContentHeight = Math.min(maxCardHeight, dp(context, 130) + ((folder.packages.size() + 2) / 3) * dp(context, 88));
            cardParams.topMargin = safeRect.top + Math.max(bottomMargin, (safeRect.height() - maxContentHeight) / 2);
            backdrop.addView(card, cardParams);

            FrameLayout.LayoutParams backdropParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            host.addView(backdrop, backdropParams);

            // The active state is published only after the backdrop is attached. The swallow flag
            // is reset so that a gesture left over from a previous dismissal does not block the
            // new overlay.
            sActiveBackdrop = backdrop;
            sActiveCard = surface;
            sActiveDismiss = remove;
            sSwallowUntilUp = false;

            // Recomputes the card's width and position after the host changes size. It skips work
            // while detached or unmeasured. Layout params are replaced only when a value differs,
            // because setLayoutParams requests another layout, which would fire the global layout
            // listener again in an endless loop.
            Runnable resize = () -> {
                if (backdrop.getParent() == null) return;
                int width = host.getWidth();
                int height = host.getHeight();
                if (width <= 0 || height <= 0) return;
                Rect nextSafe = computeSafeRect(host, folderSourceView, width, height, context);
                int nextWidth = Math.max(dp(context, 210), nextSafe.width() - insetMargin * 2);
                int nextMaxHeight = Math.max(dp(context, 220), nextSafe.height() - bottomMargin * 2);
                int nextMaxContent = Math.min(nextMaxHeight, dp(context, 130) + ((folder.packages.size() + 2) / 3) * dp(context, 88));
                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) card.getLayoutParams();
                int nextLeft = nextSafe.left + (nextSafe.width() - nextWidth) / 2;
                int nextTop = nextSafe.top + Math.max(bottomMargin, (nextSafe.height() - nextMaxContent) / 2);
                if (frameParams.width != nextWidth || frameParams.leftMargin != nextLeft || frameParams.topMargin != nextTop) {
                    frameParams.width = nextWidth;
                    frameParams.leftMargin = nextLeft;
                    frameParams.topMargin = nextTop;
                    card.setLayoutParams(frameParams);
                }
            };
            // Posting defers the resize until after the current layout pass has finished.
            layoutListener[0] = () -> backdrop.post(resize);
            host.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener[0]);
            if (displayManager != null) {
                displayListener[0] = new DisplayManager.DisplayListener() {
                    @Override
                    public void onDisplayAdded(int displayId) {
                    }

                    @Override
                    public void onDisplayRemoved(int displayId) {
                    }

                    @Override
                    public void onDisplayChanged(int displayId) {
                        // The host's size may not be updated by the time the change is reported,
                        // so the resize is retried immediately, after 100 ms and after 260 ms.
                        backdrop.post(resize);
                        backdrop.postDelayed(resize, 100);
                        backdrop.postDelayed(resize, 260);
                    }
                };
                displayManager.registerDisplayListener(displayListener[0], new Handler(Looper.getMainLooper()));
            }

            // Entry animation: the backdrop fades in over 150 ms while the card grows from 84% to
            // full size with a slight overshoot over 220 ms.
            backdrop.setAlpha(0f);
            card.setScaleX(0.84f);
            card.setScaleY(0.84f);
            backdrop.animate().alpha(1f).setDuration(150).start();
            card.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(220)
                    .setInterpolator(new OvershootInterpolator(1.05f))
                    .start();
        } catch (Throwable t) {
            Log.e(TAG, "show folder overlay failed", t);
        }
    }

    /**
     * Uses the anchor's bounds relative to the host when the anchor is wider than 180dp. The top
     * is kept at least 28dp down and the bottom at least 12dp above the host's bottom edge, and
     * the result must still be at least 180dp by 200dp. Otherwise it falls back to the right part
     * of the host: at density 1 a 1000x800 host gives left round(320), so the rect is (320, 36,
     * 992, 784).
     */
    private static Rect computeSafeRect(ViewGroup host, View anchor, int hostWidth, int hostHeight, Context context) {
        if (anchor != null && anchor.getWidth() > dp(context, 180)) {
            int[] hostLoc = new int[2];
            int[] anchorLoc = new int[2];
            host.getLocationOnScreen(hostLoc);
            anchor.getLocationOnScreen(anchorLoc);
            int left = Math.max(0, anchorLoc[0] - hostLoc[0]);
            int top = Math.max(dp(context, 28), anchorLoc[1] - hostLoc[1]);
            int right = Math.min(hostWidth, left + anchor.getWidth());
            int bottom = Math.min(hostHeight - dp(context, 12), top + anchor.getHeight());
            if (right - left >= dp(context, 180) && bottom - top >= dp(context, 200)) {
                return new Rect(left, top, right, bottom);
            }
        }
        int left = Math.round(hostWidth * 0.32f);
        return new Rect(left, dp(context, 36), hostWidth - dp(context, 8), hostHeight - dp(context, 16));
    }

    /**
     * Adds long-press dragging to one grid cell. index is the cell's package position when the
     * grid was built, and stays valid because every reorder rebuilds the grid. onReordered runs
     * only after folder.packages has actually changed.
     */
    private static void attachGridDragReorder(Context context, View cell, int index, List<View> cellViews, FlipFolderStore.FolderItem folder, Runnable onReordered) {
        final float[] start = new float[2];
        final boolean[] dragging = new boolean[]{false};
        // A long press switches the cell into dragging. It raises the cell and its row so the cell
        // draws above its neighbours, enlarges it slightly, and stops ancestors from intercepting
        // the rest of the gesture.
        cell.setOnLongClickListener(v -> {
            dragging[0] = true;
            v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            v.setTranslationZ(dp(context, 16));
            if (v.getParent() instanceof View) {
                ((View) v.getParent()).setTranslationZ(dp(context, 12));
            }
            v.animate().scaleX(1.10f).scaleY(1.10f).alpha(0.92f).setDuration(100).start();
            if (v.getParent() != null) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        });
        cell.setOnTouchListener((v, ev) -> {
            int action = ev.getActionMasked();
            // Records the start point in raw screen coordinates. It returns false so the normal
            // click and long-press detection still run on this gesture.
            if (action == MotionEvent.ACTION_DOWN) {
                start[0] = ev.getRawX();
                start[1] = ev.getRawY();
                dragging[0] = false;
                return false;
            }
            // Until a long press has fired, every event passes through, so plain taps remain
            // clicks.
            if (!dragging[0]) return false;
            if (action == MotionEvent.ACTION_MOVE) {
                v.setTranslationX(ev.getRawX() - start[0]);
                v.setTranslationY(ev.getRawY() - start[1]);
                return true;
            }
            // Both UP and CANCEL end the drag and apply a drop at the last reported raw position.
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return false;
            dragging[0] = false;
            float rx = ev.getRawX(), ry = ev.getRawY();
            v.setTranslationZ(0f);
            if (v.getParent() instanceof View) {
                ((View) v.getParent()).setTranslationZ(0f);
            }
            // Visual offsets are reset before measuring, so cell centres reflect the grid layout
            // rather than the dragged position.
            v.setTranslationX(0f); v.setTranslationY(0f);
            v.setScaleX(1f); v.setScaleY(1f); v.setAlpha(1f);
            int[] l = new int[2];
            int target = index;
            float best = Float.MAX_VALUE;
            // Picks the cell whose centre is nearest the release point by squared distance. If it
            // is dropped nearest its own cell, target stays index and nothing changes.
            for (int j = 0; j < cellViews.size() && j < folder.packages.size(); j++) {
                View other = cellViews.get(j);
                other.getLocationOnScreen(l);
                float cx = l[0] + other.getWidth() * 0.5f;
                float cy = l[1] + other.getHeight() * 0.5f;
                float d = (rx - cx) * (rx - cx) + (ry - cy) * (ry - cy);
                if (d < best) { best = d; target = j; }
            }
            if (target != index && target >= 0 && target < folder.packages.size()) {
                // Moves the package rather than swapping it. Dragging index 1 onto 4 turns
                // [a,b,c,d,e,f] into [a,c,d,e,b,f].
                String pkg = folder.packages.remove(index);
                folder.packages.add(target, pkg);
                onReordered.run();
            }
            return true;
        });
    }

    /**
     * Converts density-independent pixels to whole pixels for this context's display, rounding to
     * the nearest pixel.
     */
    private static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }
}

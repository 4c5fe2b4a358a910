package unnamed;

import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import io.github.libxposed.api.XposedInterface;

import java.lang.invoke.VarHandle;
import java.lang.ref.WeakReference;
import java.util.Collection;

/**
 * Each instance handles one hooked method, chosen by hookIndex at construction. Any index outside
 * 0 to 16 falls to the default branch.
 */
public final class HookInterceptor implements XposedInterface.Hooker {
    public final int hookIndex;

    public HookInterceptor(int hookIndex) {
        this.hookIndex = hookIndex;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) throws Throwable {
        switch (this.hookIndex) {
            case 0: {
                // get(0) assumes at least one argument. A non-View argument becomes null, which
                // leads to the original call.
                Object arg0 = chain.getArgs().get(0);
                View view = arg0 instanceof View ? (View) arg0 : null;
                Object value;
                Object fileName = null;
                try {
                    if (view != null) {
                        Object viewTag = view.getTag();
                        if (viewTag != null) {
                            fileName = ReflectionHelper.getField(viewTag, "mFileName");
                        }
                    }
                    value = ObjectUtil.equalsSafe(fileName, "mixflipmod_flip2_trio_v7");
                } catch (Throwable throwable) {
                    value = ReflectionHelper.wrapFailure(throwable);
                }
                // A failure while reading the tag counts as no match, so the original call runs.
                // Only an exact file-name match returns TRUE without calling the original.
                boolean blocked = Boolean.TRUE.equals(value instanceof FailureResult ? Boolean.FALSE : value);
                return blocked ? Boolean.TRUE : chain.proceed();
            }
            case 1: {
                // The original always runs first; only its return value may be changed.
                Object score = chain.proceed();
                if (FlipController.getOrientation() == FlipOrientation.HORIZONTAL) {
                    Float floatResult = score instanceof Float ? (Float) score : null;
                    if (floatResult != null) {
                        float floatValue = floatResult;
                        Object target = chain.getThisObject();
                        Object curScale = ReflectionHelper.getField(target, "mCurScale");
                        Float scale = curScale instanceof Float ? (Float) curScale : null;
                        // A scale below 0.999 counts as scaled down. For example, a result of 2.5
                        // with mCurScale 0.8 returns -2.5. At scale 1.0 the original value is
                        // kept, and a non-Float result is returned untouched.
                        if (scale != null) {
                            // While scaled down in horizontal mode the value is forced negative.
                            score = scale.floatValue() < 0.999f ? -Math.abs(floatValue) : ((Number) score).floatValue();
                        }
                    }
                }
                return score;
            }
            case 2: {
                Object result;
                if (FlipController.getOrientation() != FlipOrientation.HORIZONTAL) {
                    result = chain.proceed();
                } else {
                    Object first = ListUtil.getOrNull(0, chain.getArgs());
                    Boolean flag = first instanceof Boolean ? (Boolean) first : null;
                    Object second = ListUtil.getOrNull(1, chain.getArgs());
                    Integer fromValue = second instanceof Integer ? (Integer) second : null;
                    Object third = ListUtil.getOrNull(2, chain.getArgs());
                    Integer toValue = third instanceof Integer ? (Integer) third : null;
                    // Only the exact pattern (false, -1, n >= 0) skips the original and returns n;
                    // for example (false, -1, 3) returns 3. Missing or mistyped arguments read as
                    // null and fall through to the original.
                    result = ObjectUtil.equalsSafe(flag, Boolean.FALSE) && fromValue != null && fromValue.intValue() == -1
                            && toValue != null && toValue.intValue() >= 0 ? toValue : chain.proceed();
                }
                return result;
            }
            case 3: {
                // If any overlay window is showing, all overlays are hidden and the original call
                // is swallowed. The early return makes hideOverlays run at most once per call.
                Collection records = FlipController.overlays.values();
                if (!records.isEmpty()) {
                    for (Object record : records) {
                        if (((OverlayRecord) record).window.isShowing()) {
                            FlipController.hideOverlays();
                            return UnitValue.INSTANCE;
                        }
                    }
                }
                return chain.proceed();
            }
            case 4: {
                Object fileTag = chain.getArgs().get(0);
                if (fileTag == null)
                    return chain.proceed();
                Object fileNameObj = ReflectionHelper.getField(fileTag, "mFileName");
                String fileName = fileNameObj instanceof String ? (String) fileNameObj : null;
                if (fileName == null)
                    return chain.proceed();
                // Only names with this prefix get a replaced preview path. Every other tag takes
                // the original path.
                if (!StringUtil.startsWith(fileName, "mixflipmod_", true))
                    return chain.proceed();
                Object darkModeObj = ReflectionHelper.getField(chain.getThisObject(), "isDarkMode");
                Boolean isDarkMode = darkModeObj instanceof Boolean ? (Boolean) darkModeObj : null;
                String previewPath = null;
                // A missing or non-Boolean isDarkMode counts as light mode. If the chosen mode's
                // path is not a String, the original runs; the other mode's path is never used as
                // a fallback.
                if (isDarkMode != null ? isDarkMode.booleanValue() : false) {
                    Object darkPath = ReflectionHelper.getField(fileTag, "mDarkPreviewPath");
                    if (darkPath instanceof String) {
                        previewPath = (String) darkPath;
                    }
                } else {
                    Object lightPath = ReflectionHelper.getField(fileTag, "mLightPreviewPath");
                    if (lightPath instanceof String) {
                        previewPath = (String) lightPath;
                    }
                }
                return previewPath == null ? chain.proceed() : previewPath;
            }
            case 5: {
                // Only this one property key is answered with 1; every other key reaches the
                // original.
                boolean isValid = ObjectUtil.equalsSafe(chain.getArgs().get(0), "persist.sys.multi_display_type");
                return isValid ? Integer.valueOf(1) : chain.proceed();
            }
            case 6: {
                // The original never runs here.
                return Boolean.FALSE;
            }
            case 7: {
                // The original never runs here; callers always receive null.
                return null;
            }
            case 8: {
                Object actionObj = chain.getArgs().get(0);
                String action = actionObj instanceof String ? (String) actionObj : null;
                boolean isPing = ObjectUtil.equalsSafe(action, "mixflipmod_ping");
                // The ping action never reaches the original and always yields a bundle with
                // active set to true.
                if (!isPing) return chain.proceed();
                var bundle = new Bundle();
                bundle.putBoolean("active", true);
                return bundle;
            }
            case 9: {
                boolean enabled = (Boolean) FlipHookConfig.enabled.getValue();
                if (!enabled) return chain.proceed();
                Object arg = chain.getArgs().get(0);
                var lp = arg instanceof WindowManager.LayoutParams ? (WindowManager.LayoutParams) arg : null;
                if (lp == null)
                    return chain.proceed();
                String packageName = lp.packageName;
                // Full-screen packages get 3. Other modes and a null packageName use the original
                // result.
                return packageName == null ?
                        chain.proceed() :
                        FlipHookConfig.getScreenMode(packageName) == ScreenMode.FULL_SCREEN ?
                                Integer.valueOf(3) :
                                chain.proceed();
            }
            case 10: {
                boolean enabled = (Boolean) FlipHookConfig.enabled.getValue();
                if (!enabled) return chain.proceed();
                var packageName = FlipHookConfig.getPackageName(chain.getThisObject());
                if (packageName == null)
                    return chain.proceed();
                ScreenMode screenMode = FlipHookConfig.getScreenMode(packageName);
                if (screenMode != ScreenMode.FULL_SCREEN)
                    return chain.proceed();
                // A failed field read becomes null instead of propagating, so the original still
                // runs, just without the bounds swap.
                Object windowConfiguration;
                try {
                    windowConfiguration = ReflectionHelper.getField(chain.getArgs().get(0), "windowConfiguration");
                } catch (Throwable throwable) {
                    windowConfiguration = ReflectionHelper.wrapFailure(throwable);
                }
                if (windowConfiguration instanceof FailureResult) {
                    windowConfiguration = null;
                }
                Object appBoundsObj = windowConfiguration != null
                        ? ReflectionHelper.callMethod(windowConfiguration, "getAppBounds") : null;
                Rect appBounds = appBoundsObj instanceof Rect ? (Rect) appBoundsObj : null;
                // A copy is taken before setAppBounds so the restore writes the earlier values. If
                // there were no app bounds, null is written back.
                Rect savedAppBounds = appBounds != null ? new Rect(appBounds) : null;
                Object boundsObj = windowConfiguration != null
                        ? ReflectionHelper.callMethod(windowConfiguration, "getBounds") : null;
                Rect bounds = boundsObj instanceof Rect ? (Rect) boundsObj : null;
                // Let the original call see the full bounds as app bounds, then restore them.
                if (bounds != null && !bounds.isEmpty()) {
                    ReflectionHelper.callMethod(windowConfiguration, "setAppBounds", bounds);
                }
                // The original's exception is captured so app bounds are restored before
                // throwOnFailure rethrows it. The restore runs even when the bounds were never
                // swapped.
                Object result;
                try {
                    result = chain.proceed();
                } catch (Throwable throwable) {
                    result = ReflectionHelper.wrapFailure(throwable);
                }
                if (windowConfiguration != null) {
                    ReflectionHelper.callMethod(windowConfiguration, "setAppBounds", savedAppBounds);
                }
                ReflectionHelper.throwOnFailure(result);
                return result;
            }
            case 11: {
                Object pkgName = chain.getArgs().get(0);
                String packageName = pkgName instanceof String ? (String) pkgName : null;
                if (packageName == null)
                    return chain.proceed();
                var thisObj = chain.getThisObject();
                Object mServiceObj;
                Object userIdObj;
                // The user id comes from mService.mCurrentImeUserId on the hooked object. Any
                // missing link or a non-Integer value defers to the original.
                if (thisObj != null && (mServiceObj = ReflectionHelper.getField(thisObj, "mService")) != null) {
                    userIdObj = ReflectionHelper.getField(mServiceObj, "mCurrentImeUserId");
                } else {
                    userIdObj = null;
                }
                Integer userId = userIdObj instanceof Integer ? (Integer) userIdObj : null;
                if (userId == null)
                    return chain.proceed();
                String resolvedPkg = FlipHookConfig.resolveImePackage(packageName, userId);

                Object result;
                // When a package resolves, the answer is true only for an exact match with
                // imePackage. A null resolution defers to the original.
                if (resolvedPkg == null) {
                    result = chain.proceed();
                } else {
                    boolean match = resolvedPkg.equals(FlipHookConfig.imePackage);
                    result = Boolean.valueOf(match);
                }
                return result;
            }
            case 12: {
                Object thisRef = chain.getArgs().get(0);
                if (thisRef == null) return chain.proceed();
                Object pkgObj = chain.getArgs().get(1);
                var packageName = pkgObj instanceof String ? (String) pkgObj : null;
                if (packageName == null)
                    return chain.proceed();
                // Same rule as index 11, but the user id is read from the first argument itself.
                Object userIdObj = ReflectionHelper.getField(thisRef, "mCurrentImeUserId");
                var userId = userIdObj instanceof Integer ? (Integer) userIdObj : null;
                if (userId == null) {
                    return chain.proceed();
                }
                String resolvedPkg = FlipHookConfig.resolveImePackage(packageName, userId);
                return resolvedPkg != null ? Boolean.valueOf(resolvedPkg.equals(FlipHookConfig.imePackage)) : chain.proceed();
            }
            case 13: {
                boolean overrideActive = FlipHookConfig.overrideEnabled;
                return overrideActive ? Boolean.TRUE : chain.proceed();
            }
            case 14: {
                boolean active = FlipHookConfig.continuityEnabled;
                if (!active) {
                    return chain.proceed();
                }
                Object query = chain.getArgs().get(0);
                // While continuity is enabled, these two property names get the fixed values 5 and
                // 1. Other queries pass through.
                boolean isContinuity = ObjectUtil.equalsSafe(query, "miui.continuity.policy");
                if (isContinuity) {
                    return 5;
                }
                boolean isCompat = ObjectUtil.equalsSafe(query, "android.window.PROPERTY_COMPAT_ALLOW_SMALL_COVER_SCREEN");
                if (isCompat) {
                    return 1;
                }
                return chain.proceed();
            }
            case 15: {
                Object viewArg = chain.getArgs().get(0);
                View target = viewArg instanceof View ? (View) viewArg : null;
                // The candidate is the passed view itself, or its WrappedInputRoot when the passed
                // view is that root's inner view. The call is redirected only when the candidate
                // is the registered wrapper, visible, and wrapping still applies; arguments 1 and
                // 2 pass unchanged.
                View candidate = null;
                if (target != null) {
                    if (!(target instanceof WrappedInputRoot)) {
                        ViewParent parent = target.getParent();
                        if (parent instanceof WrapperGroup) {
                            WrappedInputRoot root = ((WrapperGroup) parent).root;
                            candidate = root.innerView == target ? root : target;
                        } else {
                            candidate = target;
                        }
                    } else {
                        candidate = target;
                    }
                }
                // Redirect the call to the current wrapper when its wrapped view was passed in.
                return candidate instanceof WrappedInputRoot
                        && candidate != target && candidate == InputWrapManager.wrappedRoot.get()
                        && ViewUtil.isVisibleTree(candidate)
                        && InputWrapManager.shouldWrap((InputMethodService) ((WrappedInputRoot) candidate).serviceRef.get())
                        ? chain.proceed(new Object[]{candidate, chain.getArgs().get(1), chain.getArgs().get(2)})
                        : chain.proceed();
            }
            case 16: {
                var serviceRaw = chain.getThisObject();
                InputMethodService service = serviceRaw instanceof InputMethodService
                        ? (InputMethodService) serviceRaw : null;
                Object arg0 = chain.getArgs().get(0);
                View targetView = arg0 instanceof View ? (View) arg0 : null;
                // Only the one service class named here, a non-null View argument and a positive
                // shouldWrap trigger wrapping. Otherwise the original runs untouched.
                if (!ObjectUtil.equalsSafe(service != null ? service.getClass().getName() : null, "com.tencent.wetype.plugin.hld.WxHldService") ||
                        targetView == null || !InputWrapManager.shouldWrap(service)) {
                    return chain.proceed();
                }
                ViewSnapshot snapshot = null;
                ViewSnapshot tempSnapshot = null;
                ViewGroup parentView = null;
                try {
                    if (!(targetView instanceof WrappedInputRoot)) {
                        // A view already inside a WrapperGroup is swapped for its existing root,
                        // so it is never wrapped twice.
                        if (targetView.getParent() instanceof WrapperGroup) {
                            var parent = targetView.getParent();
                            targetView = ((WrapperGroup) parent).root;
                        } else {
                            // Only a detached view or the direct child of the input area gets wrapped.
                            boolean shouldWrap = true;
                            if (targetView.getParent() != null) {
                                var parent = targetView.getParent();
                                ViewGroup parentGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                                shouldWrap = parentGroup != null && parentGroup.getId() == android.R.id.inputArea;
                            }
                            if (shouldWrap) {
                                var parent = targetView.getParent();
                                parentView = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                                tempSnapshot = new ViewSnapshot();
                                tempSnapshot.view = targetView;
                                tempSnapshot.parent = parentView;
                                // The index is -1 when detached. View, parent, index and layout
                                // params are recorded so restore() can put the view back where it
                                // was.
                                tempSnapshot.index = parentView != null ?
                                        parentView.indexOfChild(targetView) :
                                        -1;
                                tempSnapshot.layoutParams = targetView.getLayoutParams();
                                // Orders the snapshot field writes before the snapshot is used
                                // below.
                                VarHandle.storeStoreFence();
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    InputWrapManager.logError("wrap reverted", throwable);
                    return chain.proceed();
                }
                // The view is removed from its parent before the wrapper is built. If either step
                // throws, restore() reattaches it and the original gets the unwrapped view.
                if (tempSnapshot != null) {
                    try {
                        if (parentView != null)
                            parentView.removeView(targetView);
                        WrappedInputRoot wrapObj = tempSnapshot.wrapper = new WrappedInputRoot(service, targetView);
                        snapshot = tempSnapshot;
                        targetView = wrapObj;
                    } catch (Throwable throwable) {
                        snapshot = tempSnapshot;
                        snapshot.restore();
                        InputWrapManager.logError("wrap reverted", throwable);
                        return chain.proceed();
                    }
                }
                Object result;
                try {
                    // The original receives the wrapper in place of the view. If it throws, the
                    // snapshot is restored and the exception rethrown unchanged.
                    result = chain.proceed(new View[]{targetView});
                } catch (Throwable throwable) {
                    if (snapshot != null) {
                        snapshot.restore();
                    }
                    throw throwable;
                }
                // Registration happens only after the original succeeds. An existing root reused
                // above is registered again as well.
                if (targetView instanceof WrappedInputRoot) {
                    InputWrapManager.wrappedRoot = new WeakReference<>(targetView);
                    InputWrapManager.registerWrapper((WrappedInputRoot) targetView);
                    InputWrapManager.logInfo("WRAPPED original input root; native geometry unchanged");
                }
                return result;
            }
            default: {
                // The wrapper state is reset both before and after the original call. Then
                // whatever wrappedRoot still references is registered again; a collected wrapper
                // is skipped.
                InputWrapManager.resetWrapper();
                var result = chain.proceed();
                InputWrapManager.resetWrapper();
                var wrapper = (WrappedInputRoot) InputWrapManager.wrappedRoot.get();
                if (wrapper != null) {
                    InputWrapManager.registerWrapper(wrapper);
                }
                return result;
            }
        }
    }
}

/*
 * Acts as an Xposed hook on the launcher's FlipLauncherFragment.initView. onPackageReady reads the
 * module's remote preferences "mixflipmod" and hooks initView with a ContentLambda. That lambda
 * captures a weak set of views and the preferences. A preference listener is registered with the
 * same set, the same preferences and a main-thread handler. applyOuterSpacing shifts a view's
 * margins by 24dp when the outer status bar is hidden on a short display. It remembers each view's
 * original margins in spacingByView.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class HomeSpacingHook {
    /**
     * Maps each view to the SpacingState recorded from the margins it had at first binding. The
     * keys are weak, so an entry goes away once its view is no longer reachable.
     */
    public static final WeakHashMap spacingByView = new WeakHashMap();

    public static void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        try {
            final SharedPreferences preferences;
            XposedModule it = ModuleHolder.module;
            preferences = it.getRemotePreferences("mixflipmod");
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            // One set backed by a WeakHashMap; the hook lambda and the listener both receive this
            // same instance.
            final Set spacedViews = Collections.newSetFromMap(new WeakHashMap());
            Class clazz = param.getClassLoader().loadClass("com.miui.FlipLauncherFragment");
            final Method target = ReflectionHelper.findMethod(clazz, "initView");
            final ContentLambda contentLambda = new ContentLambda(16);
            contentLambda.firstCapture = spacedViews;
            contentLambda.secondCapture = preferences;
            ReflectionHelper.hookMethod(target, ReflectionHelper.createHooker(contentLambda));
            SpacingPreferenceListener listener = new SpacingPreferenceListener();
            listener.handler = mainHandler;
            listener.views = spacedViews;
            listener.preferences = preferences;
            preferences.registerOnSharedPreferenceChangeListener(listener);
        } catch (Throwable thrown) {
            // Any failure, such as a missing class or method, is rethrown unchanged, checked
            // throwables included.
            throw sneakyThrow(thrown);
        }
    }

    public static final void applyOuterSpacing(final SharedPreferences preferences, final View view) {
        // Returns early until the view is attached and laid out, so native margins are only
        // recorded from a laid-out view.
        if (!view.isAttachedToWindow()) {
            return;
        }
        if (!view.isLaidOut()) {
            return;
        }
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Views whose layout params carry no margins are left untouched.
        final ViewGroup.MarginLayoutParams marginParams = layoutParams instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) layoutParams : null;
        if (marginParams == null) {
            return;
        }
        final WeakHashMap spacingMap = spacingByView;
        Object currentParams = spacingMap.get(view);
        // The first call for a view stores its current margins as native. Later calls derive
        // margins from these stored values, not from the current ones, so the shift never
        // accumulates.
        if (currentParams == null) {
            ReflectionHelper.log(new StringBuilder().append("OuterHome spacing bound nativeTop=").append(marginParams.topMargin).append(" nativeBottom=").append(marginParams.bottomMargin).toString(), null);
            SpacingState state = new SpacingState();
            state.nativeTop = marginParams.topMargin;
            state.nativeBottom = marginParams.bottomMargin;
            state.shift = 0;
            spacingMap.put(view, state);
            currentParams = state;
        }
        final SpacingState current = (SpacingState) currentParams;
        int quota = current.nativeTop;
        int nativeBottom = current.nativeBottom;
        Point displaySize = new Point();
        Display display = view.getDisplay();
        // With no display, the size stays 0x0, which fails the 1 <= y test; the shift is then 0
        // and the native margins are restored.
        if (display != null) {
            display.getRealSize(displaySize);
        }
        float density = view.getResources().getDisplayMetrics().density;
        // With the outer status bar hidden on a small display, move the content up by 24dp.
        int hideStatusBars = preferences.getBoolean("sysui_hide_outer_status_bar", false) && 1 <= displaySize.y && displaySize.y < 1500 ? FloatFormatter.roundToInt(density * 24.0f) : 0;
        // Skips setLayoutParams when the margins already match, so repeated calls cause no extra
        // layout pass.
        if (marginParams.topMargin == quota - hideStatusBars && marginParams.bottomMargin == nativeBottom + hideStatusBars) {
            return;
        }
        // Example: nativeTop 40, nativeBottom 10, density 2.75 gives a shift of 66, so top becomes
        // -26 and bottom becomes 76; the view moves up while its total vertical margin stays 50.
        marginParams.topMargin = quota - hideStatusBars;
        marginParams.bottomMargin = nativeBottom + hideStatusBars;
        current.shift = hideStatusBars;
        // The params object was changed in place, and setLayoutParams is what makes the view pick
        // up the new margins.
        view.setLayoutParams(marginParams);
        ReflectionHelper.log(new StringBuilder().append("OuterHome spacing shift=").append(hideStatusBars).append(" nativeTop=").append(quota).append(" nativeBottom=").append(nativeBottom).append(" size=").append(view.getWidth()).append('x').append(view.getHeight()).toString(), null);
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

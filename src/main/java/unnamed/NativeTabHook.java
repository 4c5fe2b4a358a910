/*
 * Replaces a hooked method's result with the distance from a view's top to the bottom of a tab bar
 * in the same window. The getter yields the view from the hooked object. When there is no view,
 * when the settings check fails, or when the bar is missing or has zero height, the original
 * method runs instead. Both positions come from getLocationInWindow, so they share one coordinate
 * space. Each declaring class name is logged once.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

public final class NativeTabHook implements XposedInterface.Hooker {
    public Method getterMethod;
    public XposedModuleInterface.PackageReadyParam packageParam;
    /**
     * Declaring class names already logged; add returns true only on the first sighting.
     */
    public LinkedHashSet loggedClasses;
    public Method targetMethod;
    public SharedPreferences prefs;
    public HookSettings config;

    public final Object intercept(XposedInterface.Chain chain) {
        try {
            Method gm = this.getterMethod;
            XposedModuleInterface.PackageReadyParam pp = this.packageParam;
            Set logged = this.loggedClasses;
            Method tm = this.targetMethod;
            SharedPreferences prefs = this.prefs;
            HookSettings config = this.config;

            chain.getClass();
            View view;
            Object thisObj = chain.getThisObject();
            // The getter runs reflectively with no arguments on the hooked object; a null or
            // non-View result falls through to the original call.
            Object result = gm.invoke(thisObj, (Object[]) null);

            if (result instanceof View) {
                view = (View) result;
            } else {
                view = null;
            }

            if (view == null) {
                return chain.proceed();
            }

            Context context = view.getContext();

            if (!HookConditions.shouldApply(prefs, pp, config, context)) {
                return chain.proceed();
            }

            String pkg = pp.getPackageName();
            Resources res = view.getResources();
            // Resolves the bar id by name in the host package's resources, then searches the whole
            // tree from the root view.
            int barIdRes = res.getIdentifier("ei", "id", pkg);
            View atViewMidRaw = view.getRootView();
            View nativeTab = atViewMidRaw.findViewById(barIdRes);

            // A bar that is missing or not laid out yet gives no usable geometry.
            if (nativeTab == null || nativeTab.getHeight() <= 0) {
                return chain.proceed();
            }

            int[] viewLoc = new int[2];
            int[] navLoc = new int[2];
            view.getLocationInWindow(viewLoc);
            nativeTab.getLocationInWindow(navLoc);

            int navTopAbs = navLoc[1];
            int navHeight = nativeTab.getHeight();
            int navBottomAbs = navTopAbs + navHeight;

            int viewTopAbs = viewLoc[1];
            // Example: a bar top of 1800 and a height of 200 give a bottom of 2000; a view top of
            // 500 then yields 1500.
            int normalBottom = navBottomAbs - viewTopAbs;

            int computed;
            // A view that starts below the bar's bottom, such as a top of 2100 against 2000, would
            // give -100 and is floored to 0.
            if (normalBottom < 0) {
                computed = 0;
            } else {
                computed = normalBottom;
            }

            String className = tm.getDeclaringClass().getName();
            if (logged.add(className)) {
                Class klass = tm.getDeclaringClass();
                String simpleName = klass.getSimpleName();
                StringBuilder sb = new StringBuilder();
                sb.append("WeChat native tab top=");
                sb.append(simpleName);
                sb.append(" height=");
                sb.append(computed);
                ReflectionHelper.log(sb.toString(), null);
            }

            // Boxed to Integer and returned in place of the original result, which is not computed
            // on this path.
            return computed;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

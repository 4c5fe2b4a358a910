/*
 * Xposed hook callback whose mode picks one way to intercept a method, keyed on hookedClass. It
 * can short-circuit the call, rewrite arguments, build a replacement property object for
 * full-screen packages, or adjust a configuration before the original runs. Each path either
 * returns its own value or falls through to chain.proceed, so the hooked method runs normally.
 */
package unnamed;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public final class ChainHooker implements XposedInterface.Hooker {
  public Class hookedClass;
  public final int mode;

  public ChainHooker(int mode) {
    super();
    this.mode = mode;
  }

  public final Object intercept(XposedInterface.Chain chain) {
    switch (this.mode) {
      case 0:
        // Receivers matching hookedClass get TRUE without the original method running.
        if (ClassChecks.isInstance(this.hookedClass, chain.getThisObject())) {
          return Boolean.TRUE;
        }
        return chain.proceed();
      case 1:
        if (ClassChecks.isInstance(this.hookedClass, chain.getThisObject())) {
          // For matching receivers, the original runs with its arguments replaced by a single 0.
          return chain.proceed(new Integer[]{Integer.valueOf(0)});
        }
        return chain.proceed();
      case 2:
        // When the first argument matches, the original is skipped and null is returned.
        if (!ClassChecks.isInstance(this.hookedClass, chain.getArgs().get(0))) {
          return chain.proceed();
        }
        return null;
      case 3:
        if (ClassChecks.isInstance(this.hookedClass, chain.getArgs().get(0))) {
          // Keeps the first argument and forces the second to 0.
          return chain.proceed(new Object[]{chain.getArgs().get(0), Integer.valueOf(0)});
        }
        return chain.proceed();
      case 4: {
        Object keyArg = chain.getArgs().get(0);
        String key;
        if (keyArg instanceof String) {
          key = (String)keyArg;
        } else {
          key = null;
        }

        Object packageArg = chain.getArgs().get(1);
        String packageName;
        if (packageArg instanceof String) {
          packageName = (String)packageArg;
        } else {
          packageName = null;
        }

        // Builds a replacement value for the overlay-group property of full-screen packages.
        if (!EqualityUtil.areEqual(key, "miui.supportFlipWatchOverlayGroupView")
            || packageName == null
            || FlipHookConfig.screenModeOf(packageName) != ScreenMode.FULL_SCREEN) {
          return chain.proceed();
        }

        // The third argument becomes the constructor's last parameter; a non-string becomes null.
        Object extraArg = chain.getArgs().get(2);
        String extra;
        if (extraArg instanceof String) {
          extra = (String)extraArg;
        } else {
          extra = null;
        }

        Object result;
        try {
          Constructor constructor = this.hookedClass.getDeclaredConstructor(
              String.class, boolean.class, String.class, String.class
          );
          constructor.setAccessible(true);
          // The replacement keeps key, package name and extra but forces the boolean parameter to
          // false.
          result = constructor.newInstance(key, Boolean.FALSE, packageName, extra);
        } catch (Throwable e) {
          result = ReflectionHelper.wrapFailure(e);
        }

        Throwable failure = Result.exceptionOf(result);
        if (failure != null) {
          ReflectionHelper.logError("getPropertyAsUser hook failed", failure);
        }

        // A failed construction is logged above and then the original call runs, so the failure
        // value is never returned.
        if (Result.exceptionOf(result) != null) {
          result = chain.proceed();
        }

        return result;
      }
      default: {
        // With the feature disabled, or when the second argument is not a hookedClass instance,
        // the call is left untouched.
        if (!(Boolean)FlipHookConfig.ENABLED.get()) {
          return chain.proceed();
        }

        Object target = chain.getArgs().get(1);
        if (target == null || !this.hookedClass.isInstance(target)) {
          return chain.proceed();
        }

        Object packages;
        try {
          Object thisObject = chain.getThisObject();
          Object field = null;
          if (thisObject != null) {
            field = ReflectionHelper.getField(thisObject, "mPkgList");
          }

          if (field instanceof List) {
            packages = (List)field;
          } else {
            packages = null;
          }
        } catch (Throwable e) {
          packages = ReflectionHelper.wrapFailure(e);
        }

        List packageList;
        // Reading mPkgList may fail or yield a non-list; both leave packageList null and skip the
        // scan.
        if (!(packages instanceof FailureResult)) {
          packageList = (List)packages;
        } else {
          packageList = null;
        }

        if (packageList != null) {
          ArrayList names = new ArrayList();
          for (Object item : packageList) {
            if (item instanceof String) {
              names.add(item);
            }
          }

          // Applies the configuration once any hosted package runs in full-screen mode.
          for (Object name : names) {
            if (FlipHookConfig.screenModeOf((String)name) == ScreenMode.FULL_SCREEN) {
              // Only the first full-screen package triggers the change; the configuration is
              // applied once and the original call follows.
              Object configuration = ReflectionHelper.getField(target, "mConfiguration");
              if (configuration != null) {
                FlipHookConfig.applyConfiguration(configuration);
              }

              return chain.proceed();
            }
          }
        }

        return chain.proceed();
      }
    }
  }
}

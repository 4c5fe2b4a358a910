package unnamed;

import android.app.Application;
import android.content.Context;

import io.github.libxposed.api.XposedModuleInterface;

import java.util.List;

public final class CloudMusicHook extends AppHook {
    public static final CloudMusicHook INSTANCE = new CloudMusicHook();
    public static final List targetPackages = KotlinHelpers.listOf("com.netease.cloudmusic");
    public static boolean hooked;

    @Override
    public final List getTargetMethods() {
        return targetPackages;
    }

    @Override
    public final void hookMethod(XposedModuleInterface.PackageReadyParam param, String methodName) throws NoSuchMethodException {
        // Hooks only the process whose name equals the package name, so the app's other processes
        // are left alone. The hook goes on Application.attach(Context).
        if (methodName.equals("netease_no_wave") && Checks.areEqual(Application.getProcessName(), targetPackages.get(0))) {
            Class[] parameterTypes = {Context.class};
            ModuleUtils.applyHook(ModuleUtils.findMethod(Application.class, "attach", parameterTypes), ModuleUtils.wrapCallback(new HookActions(5)));
        }
    }
}

/*
 * Stand-in for the part of the hook framework that loads a module: it reads the module list
 * (META-INF/xposed/java_init.list), creates each named class, calls onModuleLoaded, then
 * onSystemServerStarting, then onPackageReady for each package given, and prints each hook
 * installed. Every callback gets this host's class loader as the target's.
 */
package xposedhost;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Executable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ModuleHost {
    private ModuleHost() {}

    /** Creates each class of the module list and calls its onModuleLoaded. */
    public static List<XposedModule> load(ClassLoader cl) throws Exception {
        List<XposedModule> modules = new ArrayList<>();
        try (InputStream in = cl.getResourceAsStream("META-INF/xposed/java_init.list")) {
            if (in == null) throw new IllegalStateException("no META-INF/xposed/java_init.list");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                XposedModule module = (XposedModule) cl.loadClass(line).getDeclaredConstructor().newInstance();
                module.onModuleLoaded(() -> "system");
                modules.add(module);
            }
        }
        return modules;
    }

    public static XposedModuleInterface.PackageReadyParam packageReady(String packageName, ClassLoader cl, boolean first) {
        return new XposedModuleInterface.PackageReadyParam() {
            @Override public boolean isFirstPackage() { return first; }
            @Override public String getPackageName() { return packageName; }
            @Override public ClassLoader getClassLoader() { return cl; }
        };
    }

    /** Loads the modules and runs the system server and package callbacks, printing new hooks. */
    public static List<XposedModule> start(ClassLoader cl, List<String> packages, PrintStream out) throws Exception {
        List<XposedModule> modules = load(cl);
        for (XposedModule module : modules) {
            out.println("loaded module " + module.getClass().getName());
            int seen = 0;
            module.onSystemServerStarting(() -> cl);
            seen = report(module, "system_server", seen, out);
            for (String pkg : packages) {
                module.onPackageReady(packageReady(pkg, cl, true));
                seen = report(module, pkg, seen, out);
            }
        }
        return modules;
    }

    private static int report(XposedModule module, String where, int seen, PrintStream out) {
        List<Executable> hooked = module.getHookedMethods();
        out.println(where + ": " + (hooked.size() - seen) + " hook(s) installed");
        for (int i = seen; i < hooked.size(); i++) out.println("  hooked " + hooked.get(i));
        return hooked.size();
    }
}

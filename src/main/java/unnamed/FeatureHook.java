/*
 * Applies per-package hooks when a package becomes ready. It finds the package's PackageHooks in
 * FlipHookConfigs.ALL_HOOKS, reads the module's remote preferences named "mixflipmod" and keeps
 * the items whose stored value differs from the default. It then calls hookMethod once for each
 * kept item key. Subclasses supply hookMethod and getTargetMethods; the default hookMethod does
 * nothing. A failure in one hook is logged, and the remaining items are still hooked.
 */
package unnamed;

import android.content.SharedPreferences;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class FeatureHook {
    public abstract List getTargetMethods();

    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        Iterator iterator = FlipHookConfigs.ALL_HOOKS.iterator();
        Object found;
        // Linear search for the first entry whose packageName equals the ready package; found ends
        // as null when nothing matches, and the method then does nothing.
        do {
            if (!iterator.hasNext()) {
                found = null;
                break;
            }
            found = iterator.next();
        } while (!((PackageHooks) found).packageName.equals(param.getPackageName()));
        PackageHooks hook = (PackageHooks) found;
        if (hook != null) {
            XposedModule module = ModuleHolder.module;
            SharedPreferences prefs = module.getRemotePreferences("mixflipmod");
            Iterable items = hook.items;
            ArrayList destination = new ArrayList<>();
            // Keep only the items whose stored preference differs from the default
            for (Object it : items) {
                PrefItem item = (PrefItem) it;
                boolean modified = false;
                if (item instanceof SwitchItem) {
                    // A switch counts as modified only when it is stored as true; an absent key
                    // reads as false.
                    modified = prefs.getBoolean(((SwitchItem) item).key, false);
                } else if (item instanceof ChoiceItem) {
                    ChoiceItem choice = (ChoiceItem) item;
                    String key = choice.key;
                    PrefValue defaultValue = choice.defaultValue;
                    PrefValue value;
                    if (defaultValue instanceof StringValue) {
                        StringValue stringDefault = (StringValue) defaultValue;
                        value = stringDefault;
                        // getString returns the default when the key is absent, so null only comes
                        // from a null stored or default value. In that case value stays the
                        // default object and the item is not modified.
                        String stored = prefs.getString(key, stringDefault.value);
                        if (stored != null) {
                            StringValue storedValue = new StringValue();
                            storedValue.value = stored;
                            value = storedValue;
                        }
                    } else if (defaultValue instanceof IntValue) {
                        value = new IntValue(prefs.getInt(key, ((IntValue) defaultValue).value));
                    } else {
                        // A default of any other PrefValue kind goes to WhenErrors.noBranchMatched
                        // and returns, so no item of this package is hooked.
                        if (!(defaultValue instanceof FloatValue)) {
                            WhenErrors.noBranchMatched();
                            return;
                        }
                        value = new FloatValue(prefs.getFloat(key, ((FloatValue) defaultValue).value));
                    }
                    // Decided by PrefValue.equals against the default. With no stored key, getInt
                    // and getFloat return the default's own number, so an unset choice is compared
                    // against a fresh value holding that same number.
                    if (!value.equals(defaultValue)) {
                        modified = true;
                    }
                }
                if (modified) {
                    destination.add(it);
                }
            }
            for (PrefItem element : (ArrayList<PrefItem>) destination) {
                String tag = "[" + param.getPackageName() + "] " + element.getKey();
                Object result;
                // Any Throwable from hookMethod is turned into a failure value and logged, so one
                // broken hook does not stop the items after it.
                try {
                    this.hookMethod(param, element.getKey());
                    result = UnitValue.INSTANCE;
                } catch (Throwable t) {
                    result = ReflectionHelper.createFailure(t);
                }
                Throwable error = ResultUtils.exceptionOrNull(result);
                if (error != null) {
                    // The tag already carries brackets, so the message reads like
                    // "[[com.android.systemui] sysui_notification] failed".
                    ReflectionHelper.logError("[" + tag + "] failed", error);
                }
            }
        }
    }

    /**
     * Does nothing by default. Overriding classes hook the code for itemKey and may throw
     * NoSuchMethodException, which onPackageReady catches and logs.
     */
    public void hookMethod(XposedModuleInterface.PackageReadyParam param, String itemKey) throws NoSuchMethodException {
    }
}

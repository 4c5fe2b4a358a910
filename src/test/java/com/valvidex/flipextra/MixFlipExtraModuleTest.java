package com.valvidex.flipextra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xposedhost.ModuleHost;

@RunWith(RobolectricTestRunner.class)
public class MixFlipExtraModuleTest {
    private final ClassLoader cl = getClass().getClassLoader();

    private XposedModule load() throws Exception {
        return ModuleHost.load(cl).get(0);
    }

    @Test
    public void onlyTheFirstPackageOfAProcessInstallsItsBranch() throws Exception {
        XposedModule module = load();
        module.onPackageReady(ModuleHost.packageReady("com.tencent.wetype", cl, false));
        assertTrue(module.getHookedMethods().isEmpty());

        module.onPackageReady(ModuleHost.packageReady("com.tencent.wetype", cl, true));
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        assertEquals(1, module.getHookedMethods().size());
        assertEquals(attach, module.getHookedMethods().get(0));
    }

    @Test
    public void imeGuardRefusesAnEmptyDefaultInputMethodAndPassesOthers() throws Throwable {
        XposedModule module = load();
        module.onSystemServerStarting(() -> cl);
        Method put = Settings.Secure.class.getMethod("putStringForUser",
                ContentResolver.class, String.class, String.class, int.class);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        assertEquals(Boolean.FALSE, module.call(put, null, resolver, "default_input_method", "", 0));
        assertNull(Settings.Secure.getString(resolver, "default_input_method"));

        assertEquals(Boolean.TRUE, module.call(put, null, resolver, "default_input_method", "a.b/.Ime", 0));
        assertEquals("a.b/.Ime", Settings.Secure.getString(resolver, "default_input_method"));
    }
}

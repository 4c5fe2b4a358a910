package com.valvidex.flipextra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.provider.Settings;
import android.view.Display;
import android.view.View;

import com.android.systemui.statusbar.policy.Clock;
import com.miui.fliphome.widget.WidgetBgHelper;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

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

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mixflipmod", Context.MODE_PRIVATE);
    }

    @Test
    @Config(qualifiers = "w1208dp-h1392dp-mdpi")
    public void systemUiKeepsTheOuterClockHiddenWhileItsSwitchIsOn() throws Throwable {
        XposedModule module = load();
        module.onPackageReady(ModuleHost.packageReady("com.android.systemui", cl, true));
        Clock clock = new Clock(RuntimeEnvironment.getApplication());
        clock.setId(Resources.getSystem().getIdentifier("clock", "id", "android"));
        Method setVisibility = View.class.getMethod("setVisibility", int.class);

        prefs().edit().putBoolean("sysui_status_bar_clock", true).commit();
        module.call(setVisibility, clock, View.VISIBLE);
        assertEquals(View.GONE, clock.getVisibility());

        prefs().edit().putBoolean("sysui_status_bar_clock", false).commit();
        module.call(setVisibility, clock, View.VISIBLE);
        assertEquals(View.VISIBLE, clock.getVisibility());
    }

    @Test
    public void widgetGlassTintsEachWidgetByItsOwnHelpersColorFill() throws Throwable {
        XposedModule module = load();
        module.onPackageReady(ModuleHost.packageReady("com.miui.fliphome", cl, true));
        WidgetBgHelper plain = new WidgetBgHelper();
        WidgetBgHelper desk = new WidgetBgHelper();
        desk.isDesk = true;
        Method setDefault = WidgetBgHelper.class.getMethod("setDefaultBlurState", WidgetBgHelper.BackgroundState.class);
        Method setBg = WidgetBgHelper.class.getMethod("setBgOfState", WidgetBgHelper.BackgroundState.class, int.class, View.class);
        // the plain widget's helper builds its state first, then the desk one's
        module.call(setDefault, plain, new WidgetBgHelper.BackgroundState());
        module.call(setDefault, desk, new WidgetBgHelper.BackgroundState());
        View view = new View(RuntimeEnvironment.getApplication());

        module.call(setBg, plain, new WidgetBgHelper.BackgroundState(), 0, view);
        // color fill raises the default 15% tint to 70%
        assertEquals(0xB2FFFFFF, ((List<Point>) view.getTag()).get(0).x);
        module.call(setBg, desk, new WidgetBgHelper.BackgroundState(), 0, view);
        assertEquals(0x26FFFFFF, ((List<Point>) view.getTag()).get(0).x);
    }

    @Test
    public void topBarHeightIsZeroOnlyWhileTheOuterDisplayAloneIsOn() throws Throwable {
        prefs().edit().putBoolean("outer_app_status_height_com.example.app", true)
                .putBoolean("sysui_hide_outer_status_bar", true).commit();
        XposedModule module = load();
        module.onPackageReady(ModuleHost.packageReady("com.example.app", cl, true));
        ShadowDisplayManager.addDisplay("w1208dp-h1392dp");
        Display inner = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplay(0);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int id = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        Method get = Resources.class.getMethod("getDimensionPixelSize", int.class);

        Shadows.shadowOf(inner).setState(Display.STATE_OFF);
        assertEquals(0, module.call(get, res, id));

        Shadows.shadowOf(inner).setState(Display.STATE_ON);
        Thread.sleep(250);
        int height = res.getDimensionPixelSize(id);
        assertTrue(height > 0);
        assertEquals(height, module.call(get, res, id));
    }
}

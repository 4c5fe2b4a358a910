package com.valvidex.flipextra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import com.elvaza.mixflipmod.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.LifecycleState;
import xposedhost.ModuleHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private View root;

    @Before
    public void start() throws Exception {
        Screen.freshProcess();
        ModuleHost.load(getClass().getClassLoader());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.findViewById(android.R.id.content);
    }

    @Test
    public void opensResumedWithTheModulesRowsAndWithoutTheRemovedOnes() {
        assertEquals(LifecycleState.RESUMED, activity.lifecycleRegistry.state);
        assertNotNull(Screen.find(root, "MixFlipMod 派生版：外屏布局、输入法与音乐适配"));
        assertNotNull(Screen.find(root, "外屏桌面文件夹"));
        assertNotNull(Screen.find(root, "com.android.contacts"));
        assertNull(Screen.find(root, "com.miui.gallery"));
        Screen.click(root, "外屏小部件");
        assertNotNull(Screen.find(root, "外屏小部件常态柔光玻璃"));
        assertNull(Screen.find(root, "小部件导入"));
    }

    @Test
    public void switchesAndTheGlassSelectWriteWhatTheHooksRead() {
        Screen.click(root, "外屏系统界面");
        Screen.click(root, "外屏控制中心紧凑样式适配");
        assertTrue(XposedCompat.getBool("sysui_control_center", false));

        Screen.click(root, "‹ 返回");
        Screen.click(root, "com.tencent.wetype");
        Screen.click(root, "外屏状态栏高度置零");
        assertTrue(XposedCompat.getBool("outer_app_status_height_com.tencent.wetype", false));

        Screen.click(root, "‹ 返回");
        Screen.click(root, "外屏小部件");
        Screen.click(root, "50% 浓雾磨砂");
        assertEquals(50, XposedCompat.getInt("fliphome_widget_glass_alpha", 0));
    }

    @Test
    public void theDesktopFolderEntryOpensItsPageInsteadOfAnEntryPage() {
        Screen.click(root, "外屏桌面文件夹");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(Screen.find(Screen.page(), "新建文件夹"));
        assertNull(Screen.find(root, "‹ 返回"));
    }

    @Test
    public void ensureDefaultsSeedsMissingKeysAndKeepsAStoredFalse() throws Exception {
        Screen.freshProcess();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("defaults", 0);
        prefs.edit().putBoolean("dialer_outer_fit", false).commit();
        ExtraPrefsUI.ensureDefaults(prefs);
        assertTrue(prefs.getBoolean("netease_outer_top_fix", false));
        assertFalse(prefs.getBoolean("dialer_outer_fit", true));
        assertEquals(15, prefs.getInt("fliphome_widget_glass_alpha", 0));
    }
}

package com.valvidex.flipextra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RenderEffect;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.elvaza.mixflipmod.ui.MainActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xposedhost.ModuleHost;

@RunWith(RobolectricTestRunner.class)
public class FolderPagesTest {
    private static final String ALPHA = "com.example.alpha";
    private static final String BETA = "com.example.beta";
    private Activity activity;
    private View root;

    @Before
    public void start() throws Exception {
        Screen.freshProcess();
        Screen.install(ALPHA, "Alpha");
        Screen.install(BETA, "Beta");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.findViewById(android.R.id.content);
    }

    /** The stored copy, read as a new process would. */
    private List<FlipFolderStore.FolderItem> storedDesktopFolders() throws Exception {
        Screen.freshProcess();
        return FlipFolderStore.loadDesktopFolders(activity);
    }

    @Test
    public void desktopPageMakesAFolderOfTheOuterDesktopsApps() throws Exception {
        Screen.click(root, "外屏桌面文件夹");
        // fliphome answers the page's request with its outer desktop list
        activity.sendBroadcast(new Intent(FlipFolderStore.ACTION_OUTER_DESKTOP_PKGS)
                .putStringArrayListExtra(FlipFolderStore.EXTRA_OUTER_PKGS, new ArrayList<>(Arrays.asList(ALPHA, BETA))));
        shadowOf(Looper.getMainLooper()).idle();
        Screen.click(Screen.page(), "新建文件夹");
        ((EditText) Screen.find(Screen.page(), "文件夹")).setText("Tools");
        Screen.click(Screen.page(), "Alpha");
        Screen.click(Screen.page(), "Beta");
        Screen.click(Screen.page(), "保存");

        List<FlipFolderStore.FolderItem> folders = storedDesktopFolders();
        assertEquals(1, folders.size());
        assertEquals("Tools", folders.get(0).name);
        assertEquals(Arrays.asList(ALPHA, BETA), folders.get(0).packages);
    }

    @Test
    public void aSizeChangeRaisesSizeRevAndOtherEditsKeepIt() throws Exception {
        FlipFolderStore.saveDesktopFolders(activity, new ArrayList<>(Arrays.asList(
                new FlipFolderStore.FolderItem("f_1", "Tools", 1, 1, -1, Arrays.asList(ALPHA, BETA)))));
        Screen.freshProcess();
        Screen.click(root, "外屏桌面文件夹");
        Screen.click(Screen.page(), "Tools");
        View editor = Screen.page();
        List<View> twos = new ArrayList<>();
        editor.findViewsWithText((ArrayList<View>) (List<?>) twos, "2", View.FIND_VIEWS_WITH_TEXT);
        for (View two : twos) two.performClick();
        Screen.click(editor, "保存");

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        JSONObject first = desktopJson(sent.get(0));
        JSONObject resized = desktopJson(sent.get(sent.size() - 1));
        assertEquals(1, first.getInt("colSpan"));
        assertEquals(2, resized.getInt("colSpan"));
        assertEquals(2, resized.getInt("rowSpan"));
        assertTrue(resized.getInt("sizeRev") > first.getInt("sizeRev"));

        Screen.click(Screen.page(), "Tools");
        ((EditText) Screen.find(Screen.page(), "Tools")).setText("Work");
        Screen.click(Screen.page(), "保存");
        FlipFolderStore.FolderItem renamed = storedDesktopFolders().get(0);
        assertEquals("Work", renamed.name);
        assertEquals(resized.getInt("sizeRev"), renamed.sizeRev);
    }

    private static JSONObject desktopJson(Intent intent) throws Exception {
        assertEquals(FlipFolderStore.ACTION_FOLDERS_CHANGED, intent.getAction());
        return new JSONArray(intent.getStringExtra(FlipFolderStore.EXTRA_DESKTOP_JSON)).getJSONObject(0);
    }

    @Test
    public void widgetPageSavesItsNameAppsAndSortAndTheAutoFillSwitch() throws Exception {
        // fliphome's receiver, registered as the host loads the module for it, takes the page's broadcasts
        Screen.set(FlipDesktopFolderHook.class, "sReceiverRegistered", false);
        ModuleHost.load(getClass().getClassLoader()).get(0)
                .onPackageReady(ModuleHost.packageReady("com.miui.fliphome", getClass().getClassLoader(), true));
        Screen.click(root, "外屏小部件文件夹");
        ((EditText) Screen.find(Screen.page(), "常用应用")).setText("Daily");
        // the default folder holds the launchable apps; Beta is taken out
        Screen.click(Screen.page(), "Beta");
        Screen.click(Screen.page(), "智能排序");
        Screen.click(Screen.page(), "小封面栏自动补齐");
        Screen.click(Screen.page(), "保存");

        Screen.freshProcess();
        FlipFolderStore.FolderItem folder = FlipFolderStore.loadWidgetFolder(activity);
        assertEquals("Daily", folder.name);
        assertTrue(folder.packages.contains(ALPHA));
        assertFalse(folder.packages.contains(BETA));
        assertFalse(folder.smartSort);
        assertFalse(FlipFolderStore.isSideAutoFillEnabled(activity));
        SharedPreferences mirror = activity.getSharedPreferences("flipextra_mirror", Context.MODE_PRIVATE);
        assertFalse(mirror.getBoolean(FlipFolderStore.PREF_KEY_SIDE_AUTO_FILL, true));
        assertTrue(mirror.getString(FlipFolderStore.PREF_KEY_WIDGET_FOLDER, "").contains("Daily"));
    }

    @Test
    public void widgetPageTakesNoMoreThanNineApps() throws Exception {
        for (int i = 0; i < 9; i++) Screen.install("com.example.app" + i, "App" + i);
        Screen.click(root, "外屏小部件文件夹");
        // the default folder already holds nine of the launchable apps
        assertEquals(FlipFolderStore.MAX_WIDGET_APPS, FlipFolderStore.loadWidgetFolder(activity).packages.size());
        CompoundButton app8 = (CompoundButton) Screen.find(Screen.page(), "App8");
        assertFalse(app8.isChecked());
        Screen.click(Screen.page(), "App8");
        assertFalse(app8.isChecked());
        Screen.click(Screen.page(), "保存");
        assertFalse(FlipFolderStore.loadWidgetFolder(activity).packages.contains("com.example.app8"));
    }

    /** A folder's source view that keeps the blur it is given. */
    static final class Source extends View {
        RenderEffect effect;

        Source(Context context) {
            super(context);
        }

        @Override
        public void setRenderEffect(RenderEffect effect) {
            this.effect = effect;
            super.setRenderEffect(effect);
        }
    }

    @Test
    public void aSecondFolderOverlayTearsDownTheFirst() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(host);
        ((FrameLayout) host.findViewById(android.R.id.content)).addView(anchor, 100, 100);
        FlipFolderStore.FolderItem folder = new FlipFolderStore.FolderItem("f_1", "Tools", 1, 1, -1, Arrays.asList(ALPHA, BETA));
        Source first = new Source(host);
        Source second = new Source(host);
        FlipFolderPopup.show(anchor, first, folder, false, null);
        assertNotNull(first.effect);

        FlipFolderPopup.show(anchor, second, folder, false, null);
        assertNull(first.effect);
        assertNotNull(second.effect);
    }

    /** Stands in for fliphome's desktop adapter and its presenter. */
    static final class Presenter {
        Object removed;

        void removeApp(Object item) {
            removed = item;
        }
    }

    static final class Adapter {
        final Presenter mAppPresenter = new Presenter();
    }

    @Test
    public void sideMenusRemoveEntryRunsItsActionAndClosesTheMenu() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(host);
        ((FrameLayout) host.findViewById(android.R.id.content)).addView(anchor, 100, 100);
        Adapter adapter = new Adapter();
        Screen.set(FlipDesktopFolderHook.class, "sAdapterRef", new WeakReference<Object>(adapter));
        Object filler = new Object();
        Method show = FlipDesktopFolderHook.class.getDeclaredMethod("showSideAppActionMenu",
                View.class, Object.class, String.class, String.class, FlipFolderStore.FolderItem.class);
        show.setAccessible(true);
        show.invoke(null, anchor, filler, ALPHA, "Alpha", null);

        Screen.click(anchor.getRootView(), "从桌面移除");
        assertSame(filler, adapter.mAppPresenter.removed);
        assertNull(Screen.find(anchor.getRootView(), "从桌面移除"));
    }
}

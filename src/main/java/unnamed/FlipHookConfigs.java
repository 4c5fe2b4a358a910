/*
 * Builds, once in the static initializer, the table of per-package preference items that
 * FeatureHook reads: one PackageHooks per target package, each listing SwitchItem and ChoiceItem
 * entries by preference key. The packages are wrapped in HookGroup objects in ALL_CONFIGS, and
 * ALL_HOOKS flattens their targets into one list in group order. Static fields are set in source
 * order, so HIDE_OUTER_PACKAGES is already filled when the static block loops over it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class FlipHookConfigs {
    /**
     * Each package here gets its own generated PackageHooks with a single switch whose key is
     * "hide_outer_" followed by the package name.
     */
    public static final List HIDE_OUTER_PACKAGES = ComposeFactory.listOf(new String[]{"com.android.calendar", "com.android.contacts", "com.android.deskclock", "com.android.mms", "com.android.soundrecorder", "com.miui.calculator", "com.miui.gallery"});
    public static final PackageHooks SYSTEM_CONFIG;
    public static final PackageHooks SYSTEMUI_CONFIG;
    public static final PackageHooks FLIPHOME_CONFIG;
    public static final PackageHooks PERSONAL_ASSISTANT_CONFIG;
    public static final PackageHooks SOGOU_CONFIG;
    public static final PackageHooks WECHAT_CONFIG;
    public static final PackageHooks NETEASE_CONFIG;
    public static final List ALL_CONFIGS;
    /**
     * A mutable ArrayList that FeatureHook scans on every package load, taking the first entry
     * whose packageName matches. The group order below therefore decides which entry wins if a
     * package is ever listed twice.
     */
    public static final ArrayList ALL_HOOKS;
    static {
        // The first package's ChoiceItem uses this StringValue as its default and offers one
        // option built from a separate StringValue holding the same literal.
        StringValue emptyString = new StringValue();
        emptyString.value = "";
        StringValue emptyOptionValue = new StringValue();
        emptyOptionValue.value = "";
        ChoiceOption emptyOption = new ChoiceOption();
        emptyOption.value = emptyOptionValue;
        emptyOption.labelRes = 2131296287;
        PackageHooks systemConfig = new PackageHooks();
        systemConfig.packageName = "android";
        // These preference keys are also the item keys FeatureHook passes to hookMethod when their
        // stored value differs from the default.
        systemConfig.items = ComposeFactory.listOf(new PrefItem[]{new SwitchItem("system_compat_config", 2131296310, null, null, 28), new SwitchItem("system_flip_continuity", 2131296311, 2131296312, null, 24), new ChoiceItem("system_flip_ime_pkg", 2131296313, emptyString, ComposeFactory.listOfOne(emptyOption), 4)});
        SYSTEM_CONFIG = systemConfig;
        PackageHooks sysuiConfig = new PackageHooks();
        sysuiConfig.packageName = "com.android.systemui";
        sysuiConfig.items = ComposeFactory.listOf(new SwitchItem[]{new SwitchItem("sysui_notification", 2131296316, null, null, 28), new SwitchItem("sysui_hide_outer_status_bar", 2131296301, 2131296302, null, 24), new SwitchItem("sysui_control_center", 2131296314, 2131296315, null, 24), new SwitchItem("sysui_status_bar_clock", 2131296317, null, null, 28), new SwitchItem("sysui_status_bar_icon", 2131296318, null, ComposeFactory.listOfOne(new SwitchExtra()), 20)});
        SYSTEMUI_CONFIG = sysuiConfig;
        // Options for the next package's two int ChoiceItems: alignment offers 0 and 1 with
        // default 0, and recents style offers -1, 0 and 1 with default -1.
        ChoiceOption alignmentOption0 = new ChoiceOption();
        alignmentOption0.value = new IntValue(0);
        alignmentOption0.labelRes = 2131296356;
        ChoiceOption alignmentOption1 = new ChoiceOption();
        alignmentOption1.value = new IntValue(1);
        alignmentOption1.labelRes = 2131296357;
        ChoiceOption recentsOption0 = new ChoiceOption();
        recentsOption0.value = new IntValue(-1);
        recentsOption0.labelRes = 2131296329;
        ChoiceOption recentsOption1 = new ChoiceOption();
        recentsOption1.value = new IntValue(0);
        recentsOption1.labelRes = 2131296331;
        ChoiceOption recentsOption2 = new ChoiceOption();
        recentsOption2.value = new IntValue(1);
        recentsOption2.labelRes = 2131296330;
        PackageHooks fliphomeConfig = new PackageHooks();
        fliphomeConfig.packageName = "com.miui.fliphome";
        fliphomeConfig.items = ComposeFactory.listOf(new PrefItem[]{new ChoiceItem("trio_text_alignment", 2131296319, new IntValue(0), ComposeFactory.listOf(new ChoiceOption[]{alignmentOption0, alignmentOption1}), 32), new SwitchItem("fliphome_no_start_page", 2131296295, 2131296296, null, 24), new ChoiceItem("fliphome_recents_style", 2131296299, new IntValue(-1), ComposeFactory.listOf(new ChoiceOption[]{recentsOption0, recentsOption1, recentsOption2}), 36), new SwitchItem("fliphome_recents_long_press_menu", 2131296297, 2131296298, null, 24), new SwitchItem("fliphome_app_long_press_menu", 2131296293, 2131296294, null, 24), new SwitchItem("widget_import", 2131296323, 2131296324, null, 8)});
        FLIPHOME_CONFIG = fliphomeConfig;
        PackageHooks personalAssistantConfig = new PackageHooks();
        personalAssistantConfig.packageName = "com.miui.personalassistant";
        // The same "widget_import" key also appears in the previous package's list. Preferences
        // are read by key, so both packages see one stored value.
        personalAssistantConfig.items = ComposeFactory.listOfOne(new SwitchItem("widget_import", 2131296323, 2131296324, null, 24));
        PERSONAL_ASSISTANT_CONFIG = personalAssistantConfig;
        PackageHooks sogouConfig = new PackageHooks();
        sogouConfig.packageName = "com.sohu.inputmethod.sogou.xiaomi";
        sogouConfig.items = ComposeFactory.listOf(new SwitchItem[]{new SwitchItem("sogou_toolbar_fix", 2131296309, null, null, 28), new SwitchItem("sogou_clipboard_fix", 2131296308, null, null, 28)});
        SOGOU_CONFIG = sogouConfig;
        PackageHooks wechatConfig = new PackageHooks();
        wechatConfig.packageName = "com.tencent.wetype";
        wechatConfig.items = ComposeFactory.listOfOne(new SwitchItem("wechat_ime_fit", 2131296321, 2131296322, null, 24));
        WECHAT_CONFIG = wechatConfig;
        PackageHooks neteaseConfig = new PackageHooks();
        neteaseConfig.packageName = "com.netease.cloudmusic";
        neteaseConfig.items = ComposeFactory.listOfOne(new SwitchItem("netease_no_wave", 2131296304, 2131296305, null, 24));
        NETEASE_CONFIG = neteaseConfig;
        // Sized from the package list; each entry adds one PackageHooks, so "com.android.calendar"
        // yields the key "hide_outer_com.android.calendar".
        ArrayList collection = new ArrayList(CollectionSizes.sizeOrDefault(HIDE_OUTER_PACKAGES));
        for (String packageName : (List<String>) HIDE_OUTER_PACKAGES) {
            String key = "hide_outer_" + packageName;
            PackageHooks pkgItem = new PackageHooks();
            pkgItem.packageName = packageName;
            pkgItem.items = ComposeFactory.listOfOne(new SwitchItem(key, 2131296300, null, null, 28));
            collection.add(pkgItem);
        }
        MultiPackageGroup hideOuterGroup = new MultiPackageGroup();
        hideOuterGroup.targets = collection;
        // Group order: the generated hide-outer group first, then one single-package group for
        // each config built above.
        List immutableList = ComposeFactory.listOf(new HookGroup[]{hideOuterGroup, new SinglePackageGroup(SYSTEM_CONFIG), new SinglePackageGroup(SYSTEMUI_CONFIG), new SinglePackageGroup(FLIPHOME_CONFIG), new SinglePackageGroup(PERSONAL_ASSISTANT_CONFIG), new SinglePackageGroup(SOGOU_CONFIG), new SinglePackageGroup(WECHAT_CONFIG), new SinglePackageGroup(NETEASE_CONFIG)});
        ALL_CONFIGS = immutableList;
        // ALL_HOOKS holds whatever getTargets returns for each group, concatenated in the order of
        // ALL_CONFIGS.
        ArrayList destination = new ArrayList();
        Iterator iterator = immutableList.iterator();
        while (iterator.hasNext()) {
            CollectionAppends.addAll(destination, ((HookGroup) iterator.next()).getTargets());
        }
        ALL_HOOKS = destination;
    }
}

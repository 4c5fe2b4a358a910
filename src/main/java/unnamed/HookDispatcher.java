package unnamed;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import io.github.libxposed.api.XposedInterface;

import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Runs one of many small callbacks chosen by kind, fixed at construction. Kinds 0 to 15 and 22, 23
 * and 27 turn values into lists or unwrap them. Kinds 16 to 21 are hook bodies that take an
 * XposedInterface.Chain as receiver, and any kind above 28 runs the input-view hook installer.
 */
public final class HookDispatcher implements c50 {
    public final int kind;

    public HookDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object h(Object recv, Object val) {
        switch (this.kind) {
            case 0:
                {
                    RenderScope scope = (RenderScope) recv;
                    return ((LocaleHolder) val).locale.toLanguageTag();
                }
            case 1:
                {
                    Object[] saved = new Object[3];
                    RenderScope scope = (RenderScope) recv;
                    SizeValues sizes = (SizeValues) val;
                    float alpha = sizes.alpha;
                    FloatValue alphaValue = new FloatValue();
                    alphaValue.value = alpha;
                    // The fence orders the write of value before the wrapper is passed on, so the
                    // wrapper is never handed over with its field unset. The same applies to each
                    // fence below.
                    VarHandle.storeStoreFence();
                    saved[0] = ValueKeys.save(alphaValue, ValueKeys.alphaKey, scope);
                    int spacing = sizes.spacing;
                    IntValueA spacingValue = new IntValueA();
                    spacingValue.value = spacing;
                    VarHandle.storeStoreFence();
                    saved[1] = ValueKeys.save(spacingValue, ValueKeys.spacingKey, scope);
                    int width = sizes.width;
                    IntValueB widthValue = new IntValueB();
                    widthValue.value = width;
                    VarHandle.storeStoreFence();
                    saved[2] = ValueKeys.save(widthValue, ValueKeys.widthKey, scope);
                    // List positions are fixed per field (alpha, spacing, width). Reordering the
                    // saves changes which value sits at each index.
                    return ComposeFactory.listOf(saved);
                }
            case 2:
                {
                    RenderScope scope = (RenderScope) recv;
                    return ((FloatValue) val).value;
                }
            case 3:
                {
                    RenderScope scope = (RenderScope) recv;
                    return ((IntValueA) val).value;
                }
            case 4:
                {
                    RenderScope scope = (RenderScope) recv;
                    return ((IntValueB) val).value;
                }
            case 5:
                {
                    RenderScope scope = (RenderScope) recv;
                    return ((ValueBox) val).value;
                }
            case 6:
                {
                    Object[] saved = new Object[9];
                    RenderScope scope = (RenderScope) recv;
                    ConfigValues config = (ConfigValues) val;
                    // Nine entries in fixed order. Shape and color go in through their providers,
                    // and the other fields are saved directly or boxed.
                    saved[0] = ValueKeys.save(ShapeProvider.of(config.shape), ValueKeys.shapeKey, scope);
                    int italic = config.italic;
                    IntValueC italicValue = new IntValueC();
                    italicValue.value = italic;
                    VarHandle.storeStoreFence();
                    saved[1] = ValueKeys.save(italicValue, ValueKeys.italicKey, scope);
                    saved[2] = ValueKeys.save(ColorProvider.of(config.color), ValueKeys.colorKey, scope);
                    TypeValue type = config.type;
                    TypeValue defaultType = TypeValue.DEFAULT;
                    saved[3] = ValueKeys.save(type, ValueKeys.typeKey, scope);
                    saved[4] = ValueKeys.save(config.detail, KeyHolder.detailKey, scope);
                    SizeValues sizes = config.sizes;
                    SizeValues defaultSizes = SizeValues.DEFAULT;
                    saved[5] = ValueKeys.save(sizes, ValueKeys.sizesKey, scope);
                    int depth = config.depth;
                    IntValueD depthValue = new IntValueD();
                    depthValue.value = depth;
                    VarHandle.storeStoreFence();
                    saved[6] = ValueKeys.save(depthValue, KeyHolder.depthKey, scope);
                    int mode = config.mode;
                    ValueHolder modeValue = new ValueHolder();
                    modeValue.value = mode;
                    VarHandle.storeStoreFence();
                    saved[7] = ValueKeys.save(modeValue, ValueKeys.modeKey, scope);
                    saved[8] = ValueKeys.save(config.features, KeyHolder.featuresKey, scope);
                    return ComposeFactory.listOf(saved);
                }
            case 7:
                {
                    RenderScope scope = (RenderScope) recv;
                    return ((ObjectValue) val).value;
                }
            case 8:
                {
                    Object[] saved = new Object[14];
                    RenderScope scope = (RenderScope) recv;
                    ShapeConfig config = (ShapeConfig) val;
                    HashValue hashValue = HashValue.of(config.hashSource.resolve());
                    KeyMarker hashKey = ValueKeys.hashKey;
                    saved[0] = ValueKeys.save(hashValue, hashKey, scope);
                    ColorProvider color = ColorProvider.of(config.color);
                    KeyMarker colorKey = ValueKeys.colorKey;
                    Object savedColor = ValueKeys.save(color, colorKey, scope);
                    ColorConfig colorConfig = config.colorConfig;
                    ColorConfig defaultColorConfig = ColorConfig.DEFAULT;
                    Object savedColorConfig = ValueKeys.save(colorConfig, ValueKeys.colorConfigKey, scope);
                    Object savedWeight = ValueKeys.save(config.weight, ValueKeys.weightKey, scope);
                    Object savedStyle = ValueKeys.save(config.style, ValueKeys.styleKey, scope);
                    // Position 5 always holds -1 and position 6 holds the raw content description.
                    // Neither goes through ValueKeys.save.
                    Integer alignment = -1;
                    String contentDescription = config.contentDescription;
                    // This shares colorKey with the primary color. The two are told apart only by
                    // list position, 1 versus 7.
                    Object savedSecondaryColor = ValueKeys.save(ColorProvider.of(config.secondaryColor), colorKey, scope);
                    Object savedOffset = ValueKeys.save(config.offset, ValueKeys.offsetKey, scope);
                    Object savedPattern = ValueKeys.save(config.pattern, ValueKeys.patternKey, scope);
                    ShapeKind shapeKind = config.shapeKind;
                    ShapeKind defaultShapeKind = ShapeKind.DEFAULT;
                    Object savedShapeKind = ValueKeys.save(shapeKind, ValueKeys.shapeKindKey, scope);
                    saved[1] = savedColor;
                    saved[2] = savedColorConfig;
                    saved[3] = savedWeight;
                    saved[4] = savedStyle;
                    saved[5] = alignment;
                    saved[6] = contentDescription;
                    saved[7] = savedSecondaryColor;
                    saved[8] = savedOffset;
                    saved[9] = savedPattern;
                    saved[10] = savedShapeKind;
                    // This reuses hashKey from position 0, but it takes config.hash rather than
                    // the resolved hashSource.
                    saved[11] = ValueKeys.save(HashValue.of(config.hash), hashKey, scope);
                    saved[12] = ValueKeys.save(config.overlay, ValueKeys.overlayKey, scope);
                    ExtraValue extra = config.extraValue;
                    ExtraValue defaultExtra = ExtraValue.DEFAULT;
                    saved[13] = ValueKeys.save(extra, ValueKeys.extraKey, scope);
                    return ComposeFactory.listOf(saved);
                }
            case 9:
                {
                    Object[] saved = new Object[4];
                    RenderScope scope = (RenderScope) recv;
                    ShapeGroup group = (ShapeGroup) val;
                    ShapeConfig first = group.first;
                    StructKey configKey = ValueKeys.shapeConfigKey;
                    // All four configs use one key, so order first, second, third, fourth is the
                    // only distinction.
                    saved[0] = ValueKeys.save(first, configKey, scope);
                    saved[1] = ValueKeys.save(group.second, configKey, scope);
                    saved[2] = ValueKeys.save(group.third, configKey, scope);
                    saved[3] = ValueKeys.save(group.fourth, configKey, scope);
                    return ComposeFactory.listOf(saved);
                }
            case 10:
                {
                    Object[] saved = new Object[2];
                    RenderScope scope = (RenderScope) recv;
                    PairValue pair = (PairValue) val;
                    // The first value is stored as is, and only the int second is boxed and saved.
                    saved[0] = pair.first;
                    StructKey defaultKey = ValueKeys.defaultKey;
                    int second = pair.second;
                    IntValueE secondValue = new IntValueE();
                    secondValue.value = second;
                    VarHandle.storeStoreFence();
                    saved[1] = ValueKeys.save(secondValue, KeyHolder.pairSecondKey, scope);
                    return ComposeFactory.listOf(saved);
                }
            case 11:
                {
                    RenderScope scope = (RenderScope) recv;
                    return ((IntValueE) val).value;
                }
            case 12:
                {
                    RenderScope scope = (RenderScope) recv;
                    return ((IntValueD) val).value;
                }
            case 13:
                {
                    Object[] saved = new Object[2];
                    RenderScope scope = (RenderScope) recv;
                    FlagValue flag = (FlagValue) val;
                    int count = flag.count;
                    IntValueF countValue = new IntValueF();
                    countValue.value = count;
                    VarHandle.storeStoreFence();
                    saved[0] = ValueKeys.save(countValue, KeyHolder.flagCountKey, scope);
                    // The flag is stored unconverted after the saved count.
                    saved[1] = flag.flag;
                    return ComposeFactory.listOf(saved);
                }
            case 14:
                {
                    RenderScope scope = (RenderScope) recv;
                    return ((IntValueF) val).value;
                }
            case 15:
                {
                    RenderScope scope = (RenderScope) recv;
                    return ((ValueWrapper) val).state.get();
                }
            case 16:
                {
                    XposedInterface.Chain chain = (XposedInterface.Chain) recv;
                    Object result = val;
                    // If the feature is off, or no package or mode can be found, the original
                    // result passes through unchanged.
                    if ((Boolean) FlipHookConfig.enabled.getValue()) {
                        int index = -1;
                        ScreenMode mode = null;
                        Object thisObject = chain.getThisObject();
                        // The package comes from the hooked object's mOwner field. A null this
                        // yields a null package and leaves index at -1.
                        String packageName = FlipHookConfig.packageNameOf(
                                thisObject != null ? ReflectionHelper.getField(thisObject, "mOwner") : null);
                        if (packageName != null) {
                            mode = FlipHookConfig.modeFor(packageName);
                        }
                        if (mode != null) {
                            index = ScreenModeMappings.$SwitchMap$unnamed$ScreenMode[mode.ordinal()];
                        }
                        // Mapped index 1 forces false, and 2 or 3 force true. Any other index,
                        // including -1, keeps the original value.
                        if (index != 1) {
                            if (index == 2 || index == 3) {
                                result = Boolean.TRUE;
                            }
                        } else {
                            result = Boolean.FALSE;
                        }
                    }
                    return result;
                }
            case 17:
                {
                    XposedInterface.Chain chain = (XposedInterface.Chain) recv;
                    Object result = val;
                    if ((Boolean) FlipHookConfig.enabled.getValue()) {
                        String packageName = FlipHookConfig.packageNameOf(chain.getArgs().get(0));
                        if (packageName != null) {
                            // Mode ordinal 2 forces a ratio of 1.0. Ordinal 3 uses the per-package
                            // custom ratio, or 0.8 when none is stored, and other modes keep the
                            // original.
                            int ordinal = FlipHookConfig.modeFor(packageName).ordinal();
                            if (ordinal != 2) {
                                if (ordinal == 3) {
                                    Float ratio = (Float) FlipHookConfig.customRatios.get(packageName);
                                    result = ratio != null ? ratio.floatValue() : 0.8F;
                                }
                            } else {
                                result = 1.0F;
                            }
                        }
                    }
                    return result;
                }
            case 18:
                {
                    XposedInterface.Chain chain = (XposedInterface.Chain) recv;
                    Object result = null;
                    // Returns gs1.a only when both mOverrideConfig and mCurConfig were found and
                    // adjusted. Any missing step leaves null.
                    if ((Boolean) FlipHookConfig.enabled.getValue()) {
                        Object thisObject = chain.getThisObject();
                        Object infoField;
                        if (thisObject != null) {
                            infoField = ReflectionHelper.getField(thisObject, "mInfo");
                        } else {
                            infoField = null;
                        }
                        ActivityInfo activityInfo;
                        if (infoField instanceof ActivityInfo) {
                            activityInfo = (ActivityInfo) infoField;
                        } else {
                            activityInfo = null;
                        }
                        if (activityInfo != null) {
                            String packageName = activityInfo.packageName;
                            // Only FULL_SCREEN packages have their configurations rewritten.
                            // mOverrideConfig is applied before mCurConfig is read.
                            if (packageName != null && FlipHookConfig.modeFor(packageName) == ScreenMode.FULL_SCREEN) {
                                Object owner = chain.getThisObject();
                                if (owner != null) {
                                    Object overrideConfig = ReflectionHelper.getField(owner, "mOverrideConfig");
                                    if (overrideConfig != null) {
                                        FlipHookConfig.applyConfig(overrideConfig);
                                        Object current = chain.getThisObject();
                                        if (current != null) {
                                            Object curConfig = ReflectionHelper.getField(current, "mCurConfig");
                                            if (curConfig != null) {
                                                FlipHookConfig.applyConfig(curConfig);
                                                result = gs1.a;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return result;
                }
            case 19:
                {
                    XposedInterface.Chain chain = (XposedInterface.Chain) recv;
                    ActivityInfo ai = val instanceof ActivityInfo ? (ActivityInfo) val : null;
                    if (ai != null) {
                        boolean loaded = FlipHookConfig.loaded;
                        String packageName = ai.packageName;
                        ScreenMode mode = FlipHookConfig.modeFor(packageName);
                        // DEFAULT mode leaves metaData untouched. Otherwise the existing bundle is
                        // copied first, so the original Bundle object is not mutated when the key
                        // is added.
                        if (mode != ScreenMode.DEFAULT) {
                            Bundle bundle;
                            if (ai.metaData != null) {
                                bundle = new Bundle(ai.metaData);
                            } else {
                                bundle = new Bundle();
                            }
                            // The mode's own value is written under the flip full-screen metadata
                            // key, replacing any earlier entry.
                            bundle.putInt("miui.supportFlipFullScreen", mode.value);
                            ai.metaData = bundle;
                        }
                    }
                    return val;
                }
            case 20:
                {
                    XposedInterface.Chain chain = (XposedInterface.Chain) recv;
                    ApplicationInfo app = val instanceof ApplicationInfo ? (ApplicationInfo) val : null;
                    if (app != null) {
                        boolean loaded = FlipHookConfig.loaded;
                        String packageName = app.packageName;
                        ScreenMode mode = FlipHookConfig.modeFor(packageName);
                        // Same rule as for ActivityInfo: DEFAULT leaves the bundle alone, and any
                        // other mode writes a copied bundle with the key set.
                        if (mode != ScreenMode.DEFAULT) {
                            Bundle bundle;
                            if (app.metaData != null) {
                                bundle = new Bundle(app.metaData);
                            } else {
                                bundle = new Bundle();
                            }
                            bundle.putInt("miui.supportFlipFullScreen", mode.value);
                            app.metaData = bundle;
                        }
                    }
                    return val;
                }
            case 21:
                {
                    XposedInterface.Chain chain = (XposedInterface.Chain) recv;
                    Object thisObject = chain.getThisObject();
                    // The listener is set only when the hooked object is a FrameLayout. The result
                    // is returned unchanged either way.
                    FrameLayout root = thisObject instanceof FrameLayout ? (FrameLayout) thisObject : null;
                    if (root != null) {
                        ListenerHolder holder = new ListenerHolder();
                        // The listener keeps the chain, so it can reach the hooked call's objects
                        // later.
                        holder.chain = chain;
                        VarHandle.storeStoreFence();
                        root.setOnLongClickListener(holder);
                    }
                    return val;
                }
            case 22:
                {
                    RenderScope scope = (RenderScope) recv;
                    TouchState touch = (TouchState) val;
                    // Returns the flip state paired with whether the orientation is Vertical.
                    return ComposeFactory.listOfTwo(touch.flipState.get(),
                            (Orientation) touch.orientation.getValue() == Orientation.Vertical);
                }
            case 23:
                {
                    Object[] saved = new Object[2];
                    RenderScope scope = (RenderScope) recv;
                    PairHolder item = (PairHolder) val;
                    saved[0] = ValueKeys.save(item.first, ValueKeys.defaultKey, scope);
                    saved[1] = ValueKeys.save(AboutActivityKt.of(item.second), ValueKeys.wrappedKey, scope);
                    return ComposeFactory.listOf(saved);
                }
            case 24:
                {
                    Slot slot = (Slot) val;
                    Object result = recv;
                    // Non-group slots leave the accumulator unchanged. For a group, a missing or
                    // non-Integer accumulator counts as 1, so the first group gives 2, and an
                    // accumulator of 2 gives 3.
                    if (slot instanceof SlotGroup) {
                        Integer current = recv instanceof Integer ? (Integer) recv : null;
                        int count;
                        if (current != null) {
                            count = current;
                        } else {
                            count = 1;
                        }
                        // An accumulator of 0 is replaced by the slot itself rather than a count.
                        result = count == 0 ? slot : Integer.valueOf(count + 1);
                    }
                    return result;
                }
            case 25:
                {
                    SlotGroup group = (SlotGroup) recv;
                    Slot slot = (Slot) val;
                    // Returns the slot narrowed to SlotGroup, or null when it is not one.
                    return slot instanceof SlotGroup ? (SlotGroup) slot : null;
                }
            case 26:
                {
                    SlotCollector collector = (SlotCollector) recv;
                    Slot slot = (Slot) val;
                    if (slot instanceof SlotGroup) {
                        SlotGroup group = (SlotGroup) slot;
                        SlotOwner owner = collector.owner;
                        Trace.beginSection("SlotCollector.add");
                        gs1 unit = gs1.a;
                        Object[] values = collector.values;
                        // The group goes in at index count, and values gets gs1.a at the same
                        // index. Both arrays must have room past count, or the store throws.
                        int count = collector.count;
                        values[count] = unit;
                        SlotGroup[] groups = collector.groups;
                        collector.count = count + 1;
                        groups[count] = group;
                        Trace.endSection();
                    }
                    return collector;
                }
            case 27:
                {
                    RenderScope scope = (RenderScope) recv;
                    Float[] values = new Float[3];
                    FloatPair pair = (FloatPair) val;
                    values[0] = pair.base;
                    // The order is base, first state, second state.
                    values[1] = pair.firstState.get();
                    values[2] = pair.secondState.get();
                    return ComposeFactory.asList(values);
                }
            case 28:
                {
                    u50 composer = (u50) recv;
                    // Emits a spacer of size 1 and returns gs1.a.
                    LayoutElements.spacer(BoxFactory.ofSize(1), composer);
                    return gs1.a;
                }
            default:
                {
                    // Installs the WeType input-view hooks once; undoes partial installs on failure.
                    XposedInterface.Chain chain = (XposedInterface.Chain) recv;
                    InputWrapManager manager = InputWrapManager.instance;
                    Context hostContext = (Context) chain.getArgs().get(0);
                    // The lock and the installed flag make installation happen at most once. Later
                    // calls return the original result untouched.
                    synchronized (manager) {
                        if (InputWrapManager.installed) {
                            return val;
                        }

                        // Every hook handle is recorded here, so a failure at any later step can
                        // unhook the ones already placed.
                        ArrayList installed = new ArrayList();

                        try {
                            PackageInfo packageInfo = hostContext.getPackageManager().getPackageInfo("com.tencent.wetype", 0);
                            // An unmatched version code, version name or device model skips
                            // installation without setting installed, so the check runs again on
                            // the next call.
                            if (packageInfo.getLongVersionCode() != 57206L
                                    || !EqualityUtil.areEqual(packageInfo.versionName, "3.5.5")
                                    || !EqualityUtil.areEqual(Build.MODEL, "2505APX7BC")) {
                                InputWrapManager.log("SKIP unsupported version/model");
                                return val;
                            }

                            ClassLoader cl = hostContext.getClassLoader();
                            Class hldClass = cl.loadClass("com.tencent.wetype.plugin.hld.WxHldService");
                            Class imsClass = InputMethodService.class;
                            // The service class must extend InputMethodService. Otherwise the
                            // exception below triggers a rollback.
                            if (imsClass.isAssignableFrom(hldClass)) {
                                Field f = hldClass.getDeclaredField("w");
                                f.setAccessible(true);
                                InputWrapManager.wrapperField = f;
                                Method m = cl.loadClass("com.tencent.wetype.plugin.hld.k").getDeclaredMethod("e", View.class, Integer.TYPE, Integer.TYPE);
                                // The layout method must return void. Any other signature throws
                                // and rolls back everything installed so far.
                                if (EqualityUtil.areEqual(m.getReturnType(), Void.TYPE)) {
                                    m.setAccessible(true);
                                    InputWrapManager.layoutMethod = m;
                                    installed.add(ReflectionHelper.hook(m, new HookInterceptor(15)));
                                    installed.add(ReflectionHelper.hook(ReflectionHelper.findMethod(imsClass, "setInputView", View.class), new HookInterceptor(16)));
                                    // All three lifecycle methods share one interceptor kind.
                                    Method[] lifecycleMethods = new Method[]{ReflectionHelper.findMethod(hldClass, "onConfigurationChanged", Configuration.class), ReflectionHelper.findMethod(hldClass, "onStartInputView", EditorInfo.class, Boolean.TYPE), ReflectionHelper.findMethod(hldClass, "onWindowShown")};
                                    Iterator methodIterator = ComposeFactory.asList(lifecycleMethods).iterator();

                                    while (methodIterator.hasNext()) {
                                        Method method = (Method) methodIterator.next();
                                        installed.add(ReflectionHelper.hook(method, new HookInterceptor(17)));
                                    }

                                    // The onDestroy hook is added last, and installed is set only
                                    // after every hook succeeded.
                                    installed.add(ReflectionHelper.hook(ReflectionHelper.findMethod(hldClass, "onDestroy"), ReflectionHelper.asHook(new ListenerRemover(0))));
                                    InputWrapManager.installed = true;
                                    InputWrapManager.log("HOOKS INSTALLED wrapper + native parent-area bridge (user 0.3.0)");
                                    return val;
                                }

                                throw new IllegalStateException("Check failed.");
                            }

                            throw new IllegalStateException("Check failed.");
                        } catch (Throwable t) {
                            Iterator handleIterator = installed.iterator();

                            while (handleIterator.hasNext()) {
                                XposedInterface.HookHandle handle = (XposedInterface.HookHandle) handleIterator.next();

                                try {
                                    // Each unhook runs in its own try, so one failing handle does
                                    // not stop the rest from being removed.
                                    handle.unhook();
                                } catch (Throwable ex) {
                                    ReflectionHelper.handleError(ex);
                                }
                            }

                            // The cached reflection targets are cleared so nothing points at a
                            // half-installed state. installed stays false.
                            InputWrapManager.wrapperField = null;
                            InputWrapManager.layoutMethod = null;
                            InputWrapManager.logError("installation rolled back", t);
                            return val;
                        }
                    }
                }
        }
    }
}

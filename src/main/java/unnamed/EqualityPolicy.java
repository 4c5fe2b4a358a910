/*
 * Holds a set of shared constants and one multi-purpose class whose integer kind picks how it
 * behaves: kind 20 treats no two values as equal, and every other kind compares by reference.
 * install attaches a TrioStatusMonitor to a View, filling in its system services, the module's
 * remote preferences, its tasks and its listeners before registering it for attach events. The
 * render methods form a Compose-style UI. renderSectionAnimated and renderSection each create and
 * remember one CardState or EntryState with a unique float key, then keep it in the current card
 * or entry list through effects. renderLists walks those lists and calls renderCard and
 * renderEntry on CardDefaults.POLICY for each item. Those two methods stack a highlight or
 * placeholder layer and the content layer, each in animated visibility, ordered by z-index offsets
 * from the item's key.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import io.github.libxposed.api.XposedModule;

import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.WeakHashMap;

/**
 * One class serves as equivalence provider, surface and render host; reset and cancel do nothing,
 * and clear hands off to the SlotWriter, so behaviour that differs between instances comes from
 * kind alone.
 */
public final class EqualityPolicy
        implements Resettable, Cancellable, Clearable, RenderableSurface, EquivalenceProvider {

    /**
     * Two-axis bias values: the first number is horizontal and the second vertical, with -1 at the
     * start edge, 0 centred and 1 at the end edge, matching how the names pair them.
     */
    public static final Bias2D TOP_LEFT = new Bias2D(-1f, -1f);

    public static final Bias2D TOP_CENTER = new Bias2D(0f, -1f);

    public static final Bias2D TOP_RIGHT = new Bias2D(1f, -1f);

    public static final Bias2D CENTER_LEFT = new Bias2D(-1f, 0f);

    public static final Bias2D CENTER = new Bias2D(0f, 0f);

    public static final Bias2D CENTER_RIGHT = new Bias2D(1f, 0f);

    public static final Bias2D BOTTOM_LEFT = new Bias2D(-1f, 1f);

    public static final Bias2D BOTTOM_CENTER = new Bias2D(0f, 1f);

    public static final Bias2D BOTTOM_RIGHT = new Bias2D(1f, 1f);

    /**
     * One-axis alignment values on the same scale of -1 (start) to 0 (centre).
     */
    public static final Alignment ALIGN_START = new Alignment(-1f);

    public static final Alignment ALIGN_CENTER = new Alignment(0f);

    /**
     * Vertical one-axis biases on the same -1, 0, 1 scale as the two-axis constants.
     */
    public static final Bias1D VERTICAL_START = new Bias1D(-1f);

    public static final Bias1D VERTICAL_CENTER = new Bias1D(0f);

    public static final Bias1D VERTICAL_END = new Bias1D(1f);

    public static final TypeTag TAG_1 = new TypeTag(1);

    /**
     * Shared instances that differ only by kind; in this class only kinds 20 and 25 change
     * toString, and only kind 20 changes equivalent, so the other numbered instances behave alike
     * here.
     */
    public static final EqualityPolicy POLICY_2 = new EqualityPolicy(2);

    public static final EqualityPolicy POLICY_3 = new EqualityPolicy(3);

    public static final EqualityPolicy POLICY_4 = new EqualityPolicy(4);

    public static final EqualityPolicy POLICY_5 = new EqualityPolicy(5);

    public static final EqualityPolicy POLICY_6 = new EqualityPolicy(6);

    public static final EqualityPolicy POLICY_7 = new EqualityPolicy(7);

    public static final EqualityPolicy POLICY_8 = new EqualityPolicy(8);

    public static final EqualityPolicy POLICY_9 = new EqualityPolicy(9);

    /**
     * Every coordinate is NaN, and a float comparison involving NaN is always false, so a check
     * for this value has to use Float.isNaN rather than == or <.
     */
    public static final BoundsRect UNSET_BOUNDS =
            new BoundsRect(Float.NaN, Float.NaN, Float.NaN, Float.NaN);

    public static final EqualityPolicy POLICY_11 = new EqualityPolicy(11);

    public static final EqualityPolicy POLICY_12 = new EqualityPolicy(12);

    public static final EqualityPolicy POLICY_13 = new EqualityPolicy(13);

    public static final StateMarker STATE_MARKER = new StateMarker();

    public static final EqualityPolicy POLICY_16 = new EqualityPolicy(16);

    public static final EqualityPolicy POLICY_17 = new EqualityPolicy(17);

    public static final EqualityPolicy POLICY_18 = new EqualityPolicy(18);

    public static final EqualityPolicy POLICY_19 = new EqualityPolicy(19);

    /**
     * Kind 20: equivalent returns false even for the same object, so any value compared with this
     * policy counts as changed.
     */
    public static final EqualityPolicy NEVER_EQUAL = new EqualityPolicy(20);

    public static final EqualityPolicy POLICY_21 = new EqualityPolicy(21);

    public static final EqualityPolicy POLICY_22 = new EqualityPolicy(22);

    public static final EqualityPolicy POLICY_23 = new EqualityPolicy(23);

    public static final EqualityPolicy POLICY_24 = new EqualityPolicy(24);

    /**
     * Kind 25: equivalent is a plain == check, so only the same instance counts as unchanged.
     */
    public static final EqualityPolicy REFERENTIAL = new EqualityPolicy(25);

    public static final EqualityPolicy POLICY_26 = new EqualityPolicy(26);

    public static final EqualityPolicy POLICY_27 = new EqualityPolicy(27);

    public static final EqualityPolicy POLICY_28 = new EqualityPolicy(28);

    public static final TypeTag TAG_24 = new TypeTag(24);

    public static final TypeTag TAG_25 = new TypeTag(25);

    public static final TypeTag TAG_26 = new TypeTag(26);

    public static final TypeTag TAG_27 = new TypeTag(27);

    /** Selects which behaviour this shared instance implements. */
    public final int kind;

    /**
     * Any int is accepted without checks; a kind with no case in equivalent or toString falls
     * through to reference equality and Object.toString.
     */
    public EqualityPolicy(int kind) {
        this.kind = kind;
    }

    /**
     * Builds and wires a TrioStatusMonitor for the view; the view must have a Context that
     * provides the requested system services, and the module holder must already be set.
     */
    public static void install(View view) {
        // Fails with NullPointerException before any monitor is built, so a null view leaves
        // nothing half registered.
        Objects.requireNonNull(view);
        TrioStatusMonitor tile = new TrioStatusMonitor();
        tile.view = view;
        Context ctx = view.getContext();
        tile.context = ctx;
        // A Handler bound to the main looper, so work posted through it runs on the UI thread
        // whatever thread calls install.
        Handler h = new Handler(Looper.getMainLooper());
        tile.handler = h;
        tile.connectivityManager = ctx.getSystemService(ConnectivityManager.class);
        tile.wifiManager = ctx.getSystemService(WifiManager.class);
        tile.telephonyManager = ctx.getSystemService(TelephonyManager.class);
        tile.displayManager = ctx.getSystemService(DisplayManager.class);
        // ModuleHolder.module has to be set before install runs; otherwise requireNonNull throws
        // and the view gets no monitor.
        XposedModule mod = ModuleHolder.module;
        Objects.requireNonNull(mod);
        SharedPreferences prefs = mod.getRemotePreferences("mixflipmod");
        Objects.requireNonNull(prefs);
        tile.preferences = prefs;
        // Each task and listener gets a back-reference to the monitor and is stored only after a
        // store-store fence, so another thread that reads the monitor's field also sees the task's
        // monitor field already written.
        MonitorTask layoutTask = new MonitorTask(0);
        layoutTask.monitor = tile;
        VarHandle.storeStoreFence();
        tile.layoutTask = layoutTask;
        PrefListener prefListener = new PrefListener(0);
        prefListener.monitor = tile;
        VarHandle.storeStoreFence();
        tile.prefListener = prefListener;
        MonitorTask sampleTask = new MonitorTask(1);
        sampleTask.monitor = tile;
        VarHandle.storeStoreFence();
        tile.sampleTask = sampleTask;
        LayoutListener layoutListener = new LayoutListener();
        layoutListener.monitor = tile;
        VarHandle.storeStoreFence();
        tile.layoutListener = layoutListener;
        DisplayListener displayListener = new DisplayListener();
        displayListener.monitor = tile;
        VarHandle.storeStoreFence();
        tile.displayListener = displayListener;
        // The three levels start at -1 instead of the default 0, which sets them apart from a real
        // level of zero.
        tile.batteryLevel = -1;
        tile.wifiLevel = -1;
        tile.cellLevel = -1;
        MonitorTask refreshTask = new MonitorTask(2);
        refreshTask.monitor = tile;
        VarHandle.storeStoreFence();
        tile.refreshTask = refreshTask;
        // The receiver and callbacks take the monitor in their constructors, so they are created
        // only after the fields above are filled in.
        tile.batteryReceiver = new BatteryReceiver(tile);
        tile.wifiCallback = new WifiCallback(tile);
        tile.cellCallback = new CellCallback(tile);
        // Fences all earlier writes before the monitor is handed to the view, which can call it
        // back.
        VarHandle.storeStoreFence();
        // The listener is registered first, and then an already-attached view gets
        // onViewAttachedToWindow called by hand, because its attach event has already passed and
        // would not fire until the next attach.
        view.addOnAttachStateChangeListener(tile);
        if (view.isAttachedToWindow()) {
            tile.onViewAttachedToWindow(view);
        }
    }

    /**
     * Does nothing for every kind.
     */
    @Override
    public void reset() {}

    /**
     * Kind 20 returns false for every pair, so a state guarded by it always reports a change;
     * every other kind is true only when both arguments are the same reference, with two nulls
     * counting as equal.
     */
    @Override
    public boolean equivalent(Object other, Object other2) {
        switch (kind) {
            case 20:
                return false;
            default:
                return other == other2;
        }
    }

    /**
     * Renders one card as a box holding a highlight or placeholder layer and the content layer,
     * each in animated visibility and driven by a remembered FlagState; enabled comes from
     * renderLists as its wide-window test.
     */
    public void renderCard(CardState item, boolean enabled, Composer composer, int n) {
        composer.startRestartGroup(-390794067);
        // Builds the dirty mask: item contributes 4 if changed and 2 if not, enabled contributes
        // 32 or 16, and the bits passed in through n are added on top.
        int dirty = n | (composer.changed(item) ? 4 : 2) | (composer.changedFlag(enabled) ? 32 : 16);
        // Masking with 0x13 keeps bit 0 from n and the "unchanged" bits 2 and 16; the result
        // equals 18 only when item and enabled are both unchanged and bit 0 is clear, for example
        // n = 384 gives 384|2|16, masked to 18.
        if (composer.shouldExecute(dirty & 1, (dirty & 0x13) != 18)) {
            // Each rememberedValue call reads the next stored slot in a fixed order; the EMPTY
            // marker means the slot is new, so the initial value is created and stored, and later
            // passes get back the same object.
            Object L = composer.rememberedValue();
            ComposerKey marker = ComposeRuntime.EMPTY;
            if (L == marker) {
                L = new FlagState(Boolean.FALSE);
                composer.updateRememberedValue(L);
            }
            FlagState flag = (FlagState) L;
            Object L2 = composer.rememberedValue();
            if (L2 == marker) {
                L2 = ReflectionHelper.mutableStateOf(Boolean.FALSE);
                composer.updateRememberedValue(L2);
            }
            BooleanState enterAnim = (BooleanState) L2;
            Object L3 = composer.rememberedValue();
            if (L3 == marker) {
                L3 = ReflectionHelper.mutableStateOf(Boolean.FALSE);
                composer.updateRememberedValue(L3);
            }
            BooleanState exitAnim = (BooleanState) L3;
            MotionScheme motionScheme = (MotionScheme) composer.consume(CompositionLocals.MOTION_SCHEME);
            Density density = (Density) composer.consume(CompositionLocals.LOCAL_DENSITY);
            WeakHashMap views = InsetsRegistry.views;
            ColorScheme colorScheme = Theme.current(composer).colors;
            BooleanStateHolder visibleState = item.visible;
            float key = item.key;
            Object regime = visibleState.getValue();
            // Bits 0xE equal to 4 mean the item changed; the non-short-circuit | makes every
            // composer.changed call run on every pass, so the sequence of calls stays the same.
            boolean changed = (dirty & 0xE) == 4 | composer.changedInstance(flag) | composer.changed(colorScheme)
                    | composer.changed(density) | composer.changed(motionScheme);
            Object L4 = composer.rememberedValue();
            // The motion effect is rebuilt only when the item, flag, colours, density or motion
            // scheme changed, or on first composition; otherwise the stored instance is reused.
            if (changed || L4 == marker) {
                L4 = new CardMotionEffect(item, flag, colorScheme, density, motionScheme, exitAnim, enterAnim, null);
                composer.updateRememberedValue(L4);
            }
            // Keyed on the current visible value, read just above, with the effect block built
            // from the card's inputs.
            ComposeModifiers.launchedEffect((ComposeBlock) L4, composer, regime);
            // Passes the flag's current value and the enter state as the two keys of a second
            // effect, which is rebuilt only when the flag instance changes.
            Boolean current = flag.currentValue();
            Boolean entered = (Boolean) enterAnim.getValue();
            entered.booleanValue();
            boolean changed2 = composer.changedInstance(flag);
            Object L5 = composer.rememberedValue();
            if (changed2 || L5 == marker) {
                L5 = new CardFlagEffect(flag, enterAnim, null, 0);
                composer.updateRememberedValue(L5);
            }
            ComposeModifiers.launchedEffectPair(current, entered, (ComposeBlock) L5, composer);
            ItemList cards = (ItemList) composer.consume(LocalCards.CARDS);
            boolean scaled;
            // scaled needs both the caller's enabled flag and the card's own enabled state to be
            // true; a card switched off alone still gets the unscaled default animations.
            if (enabled && (Boolean) item.enabled.getValue()) {
                scaled = true;
            } else {
                scaled = false;
            }
            ModifierKey companion = Modifiers.EMPTY;
            // A top-left aligned box policy, so the layers below share one box and overlap instead
            // of being laid out side by side.
            MeasurePolicy measure = ComposeFactory.boxPolicy(EqualityPolicy.TOP_LEFT, false);
            int currentCompoundKeyHash = Long.hashCode(composer.compoundKeyHash);
            CompositionContext compositionLocalMap = composer.currentLocals();
            Modifier materializedModifier = ModifierComposer.materialize(composer, companion);
            UiNode.COMPANION.getClass();
            NodeFactory factory = ComposeCaches.CONSTRUCTOR;
            composer.startReusableNode();
            // While inserting, a new layout node is created from the factory; on later passes the
            // existing node is reused, and either way policy, locals, key hash and modifier are
            // then set on it.
            if (composer.inserting) {
                composer.createNode(factory);
            } else {
                composer.useNode();
            }
            Updater.set(ComposeCaches.SET_MEASURE_POLICY, composer, measure);
            Updater.set(ComposeCaches.SET_LOCALS, composer, compositionLocalMap);
            Updater.setHash(composer, currentCompoundKeyHash, ComposeCaches.SET_KEY_HASH);
            Updater.apply(ComposeCaches.APPLY_CHECK, composer);
            Updater.set(ComposeCaches.SET_MODIFIER, composer, materializedModifier);
            // Both branches open a replace group with its own key and close it, so highlighted and
            // plain cards keep separate slot contents when the flag toggles.
            if ((Boolean) item.highlighted.getValue()) {
                composer.startReplaceGroup(-439297492);
                // The overlay sits just below the content layer at zIndex(key); for key 3 that is
                // 2.999, with the placeholder at 2.998, and because keys step by 1 every layer of
                // card 3 stays above card 2's content at 2.0.
                Modifier modifier4 = Updater.zIndex(key - 0.001f);
                WidthSpec widthOverride = (WidthSpec) item.widthOverride.getValue();
                // A non-null override takes priority; otherwise the shared card defaults supply
                // the enter and exit specs.
                WidthSpec enter = widthOverride == null ? CardDefaults.DEFAULT_WIDTH : widthOverride;
                HeightSpec heightOverride = (HeightSpec) item.heightOverride.getValue();
                HeightSpec exit = heightOverride == null ? CardDefaults.DEFAULT_HEIGHT : heightOverride;
                ComposeLambdaB overlay = new ComposeLambdaB(0);
                overlay.card = item;
                VarHandle.storeStoreFence();
                ModifierComposer.animatedVisibility(
                        flag,
                        modifier4,
                        enter,
                        exit,
                        null,
                        LambdaFactory.composableLambda(-1518717996, overlay, composer),
                        composer,
                        196608,
                        16
                );
                composer.end(false);
            } else {
                composer.startReplaceGroup(-437643673);
                ModifierComposer.animatedVisibility(
                        flag,
                        Updater.zIndex(key - 0.002f),
                        null,
                        null,
                        null,
                        ComposeModifiers.cardPlaceholderContent,
                        composer,
                        196608,
                        28
                );
                composer.end(false);
            }
            Modifier modifier5 = Updater.zIndex(key);
            // With no width spec set on the item, a default enter spec is remembered and recreated
            // only when scaled changes or on first composition.
            WidthSpec enterSpec = (WidthSpec) item.width.getValue();
            if (enterSpec == null) {
                composer.startReplaceGroup(955755041);
                EqualityPolicy policy5 = CardDefaults.POLICY;
                Float threshold = 0.0001f;
                boolean changed10 = composer.changedFlag(scaled);
                Object markerL4 = composer.rememberedValue();
                if (changed10 || markerL4 == marker) {
                    // When scaled, a fade-in on a spring of 0.9 and 438.6 is combined with a
                    // second part built from 0.8, the centre origin and a spring with the same
                    // values; otherwise a single transform of type 21 on a spring of 0.88 and 450.
                    if (scaled) {
                        WidthSpec fade = SpecFactory.fadeIn(new SpringSpec(0.9f, 438.6f, threshold), 2);
                        SpringSpec spring3 = new SpringSpec(0.9f, 438.6f, threshold);
                        long origin = Colors.CENTER;
                        markerL4 = fade.plus(
                                new WidthSpec(
                                        new SpecBundle(
                                                null,
                                                null,
                                                null,
                                                new ColorSpec(0.8f, origin, spring3),
                                                null,
                                                119
                                        )
                                )
                        );
                    } else {
                        SpringSpec spring4 = ModifierHelpers.spring(0.88f, 450.0f, null, 4);
                        FadeSpec fade2 = new FadeSpec(28);
                        TransformSpec transform = new TransformSpec(21, fade2);
                        markerL4 = new WidthSpec(
                                new SpecBundle(
                                        null,
                                        new ModifierSpec(transform, spring4),
                                        null,
                                        null,
                                        null,
                                        125
                                )
                        );
                    }
                    composer.updateRememberedValue(markerL4);
                }
                enterSpec = (WidthSpec) markerL4;
            } else {
                // An empty replace group still opens when the item supplies its own spec, so the
                // single end call below is balanced on both paths.
                composer.startReplaceGroup(955754080);
            }
            composer.end(false);
            HeightSpec exitSpec = (HeightSpec) item.height.getValue();
            // Mirror of the enter path for exit: the default is rebuilt only when scaled changes,
            // and both variants use a tween of 200 in place of a spring.
            if (exitSpec == null) {
                composer.startReplaceGroup(955758784);
                EqualityPolicy policy6 = CardDefaults.POLICY;
                boolean changed11 = composer.changedFlag(scaled);
                Object markerL6 = composer.rememberedValue();
                if (changed11 || markerL6 == marker) {
                    if (scaled) {
                        HeightSpec fade = SpecFactory.fadeOut(ModifierHelpers.tween(200, new ComposerKey(23), 2), 2);
                        ResizeSpec tween = ModifierHelpers.tween(200, new ComposerKey(23), 2);
                        long origin = Colors.CENTER;
                        markerL6 = fade.plus(
                                new HeightSpec(
                                        new SpecBundle(
                                                null,
                                                null,
                                                null,
                                                new ColorSpec(0.8f, origin, tween),
                                                null,
                                                119
                                        )
                                )
                        );
                    } else {
                        ResizeSpec tween = ModifierHelpers.tween(200, new ComposerKey(23), 2);
                        FadeSpec fade3 = new FadeSpec(28);
                        TransformSpec transform2 = new TransformSpec(22, fade3);
                        markerL6 = new HeightSpec(
                                new SpecBundle(
                                        null,
                                        new ModifierSpec(transform2, tween),
                                        null,
                                        null,
                                        null,
                                        125
                                )
                        );
                    }
                    composer.updateRememberedValue(markerL6);
                }
                exitSpec = (HeightSpec) markerL6;
            } else {
                composer.startReplaceGroup(955757854);
            }
            composer.end(false);
            // The content lambda captures the item and the card list, so the content block gets
            // both.
            CardContentEffect contentEffect = new CardContentEffect(1);
            contentEffect.state = item;
            contentEffect.items = cards;
            VarHandle.storeStoreFence();
            ModifierComposer.animatedVisibility(
                    flag,
                    modifier5,
                    enterSpec,
                    exitSpec,
                    null,
                    LambdaFactory.composableLambda(1223001487, contentEffect, composer),
                    composer,
                    196608,
                    16
            );
            // Closes the reusable node opened by startReusableNode.
            composer.end(true);
        } else {
            composer.skipToGroupEnd();
        }
        // A non-null scope gets a restart action holding this policy, the item and enabled, so it
        // can rerun renderCard later with those same arguments.
        RecomposeScope s = composer.endRestartGroup();
        if (s != null) {
            RecomposeAction action = new RecomposeAction(1);
            action.owner = this;
            action.state = item;
            action.flag = enabled;
            VarHandle.storeStoreFence();
            s.block = action;
        }
    }

    /**
     * Does nothing for every kind.
     */
    @Override
    public void cancel() {}

    /**
     * Clearing is handed entirely to the given writer.
     */
    @Override
    public void clear(SlotWriter w) {
        w.clear();
    }

    /**
     * Creates and remembers one CardState for this call site, keeps its inputs current through a
     * side effect, and adds or removes the card from the active list through launched and
     * disposable effects.
     */
    public void renderSectionAnimated(
            BooleanState enabled,
            WidthSpec widthSpec,
            HeightSpec heightSpec,
            boolean animated,
            boolean expanded,
            boolean highlighted,
            ComposeBlock content,
            Composer composer,
            int n) {
        composer.startRestartGroup(200290691);
        // Only widthSpec, heightSpec and highlighted are tested with changed; the other bits come
        // from n and the fixed constant that is ORed in.
        int dirty = n | (composer.changed(widthSpec) ? 32 : 16)
                | (composer.changed(heightSpec) ? 256 : 128) | 0x6db0000
                | (composer.changedFlag(highlighted) ? 536870912 : 268435456);
        if (composer.shouldExecute(dirty & 1, (0x12492493 & dirty) != 306783378)) {
            List overridden;
            // For highlighted sections the OVERRIDE_CARDS list is used when present, with CARDS as
            // the fallback; the nested replace groups keep slot layouts apart for the three cases.
            if (highlighted) {
                composer.startReplaceGroup(1151198821);
                overridden = (List) composer.consume(LocalCards.OVERRIDE_CARDS);
                if (overridden == null) {
                    composer.startReplaceGroup(-794146966);
                    overridden = (ItemList) composer.consume(LocalCards.CARDS);
                } else {
                    composer.startReplaceGroup(-794148547);
                }
                composer.end(false);
                composer.end(false);
            } else {
                composer.startReplaceGroup(1151276166);
                overridden = (ItemList) composer.consume(LocalCards.CARDS);
                composer.end(false);
            }
            Object L = composer.rememberedValue();
            ComposerKey marker = ComposeRuntime.EMPTY;
            // Runs only on first composition: the card takes CardDefaults.nextKey and the counter
            // rises by 1, so with nextKey at 5 this card gets key 5 and the next new card or entry
            // gets 6.
            if (L == marker) {
                float key = CardDefaults.nextKey;
                // nextKey is shared static state that is never reset here, so keys only grow; once
                // it passes 16777216, adding 1.0f no longer changes a float, and later items share
                // the same key.
                CardDefaults.nextKey = 1.0f + key;
                CardState state2 = new CardState();
                L = state2;
                // The card's visibility is the caller's state object; highlighted and enabled
                // start true, and the size, override, hover and press slots start null.
                state2.visible = enabled;
                state2.key = key;
                state2.width = ReflectionHelper.mutableStateOf(null);
                state2.height = ReflectionHelper.mutableStateOf(null);
                Boolean b = Boolean.TRUE;
                state2.highlighted = ReflectionHelper.mutableStateOf(b);
                state2.enabled = ReflectionHelper.mutableStateOf(b);
                state2.widthOverride = ReflectionHelper.mutableStateOf(null);
                state2.heightOverride = ReflectionHelper.mutableStateOf(null);
                state2.hovered = ReflectionHelper.mutableStateOf(null);
                state2.pressed = ReflectionHelper.mutableStateOf(null);
                state2.motion = ReflectionHelper.mutableStateOf(ComposeModifiers.defaultCardMotion);
                VarHandle.storeStoreFence();
                composer.updateRememberedValue(L);
            }
            CardState item = (CardState) L;
            // Each argument is wrapped in its own updated state, so the effect reads current
            // values without being rebuilt every time an argument changes; the four nulls fill the
            // override, hovered and pressed slots.
            BooleanState cond = ReflectionHelper.rememberUpdated(widthSpec, composer);
            BooleanState cond2 = ReflectionHelper.rememberUpdated(heightSpec, composer);
            BooleanState cond3 = ReflectionHelper.rememberUpdated(animated, composer);
            BooleanState cond4 = ReflectionHelper.rememberUpdated(expanded, composer);
            BooleanState cond5 = ReflectionHelper.rememberUpdated(null, composer);
            BooleanState cond6 = ReflectionHelper.rememberUpdated(null, composer);
            BooleanState cond7 = ReflectionHelper.rememberUpdated(null, composer);
            BooleanState cond8 = ReflectionHelper.rememberUpdated(null, composer);
            BooleanState cond9 = ReflectionHelper.rememberUpdated(content, composer);
            // Any change to the item or to one of the wrappers replaces the stored ListEffect; |
            // keeps every changed call running.
            boolean changed = composer.changed(item) | composer.changed(cond) | composer.changed(cond2)
                    | composer.changed(cond3) | composer.changed(cond4) | composer.changed(cond5)
                    | composer.changed(cond6) | composer.changed(cond7) | composer.changed(cond8)
                    | composer.changed(cond9);
            Object L2 = composer.rememberedValue();
            if (changed || L2 == marker) {
                ListEffect effect = new ListEffect();
                L2 = effect;
                effect.card = item;
                effect.width = cond;
                effect.height = cond2;
                effect.animated = cond3;
                effect.expanded = cond4;
                effect.widthOverride = cond5;
                effect.heightOverride = cond6;
                effect.hovered = cond7;
                effect.pressed = cond8;
                effect.content = cond9;
                VarHandle.storeStoreFence();
                composer.updateRememberedValue(L2);
            }
            ComposeModifiers.sideEffect((ComposeLambda) L2, composer);
            // The launched effect is keyed on the current value of enabled and rebuilt only when
            // the list instance or the card changes.
            Object enabledValue = enabled.getValue();
            boolean changed2 = composer.changedInstance(overridden) | composer.changed(item);
            Object L3 = composer.rememberedValue();
            if (changed2 || L3 == marker) {
                L3 = new CardRenderEffect(enabled, overridden, item, null, 3);
                composer.updateRememberedValue(L3);
            }
            ComposeModifiers.launchedEffect((ComposeBlock) L3, composer, enabledValue);
            BooleanState cond10 = item.visible;
            boolean changed3 = composer.changedInstance(overridden) | composer.changed(item);
            Object L4 = composer.rememberedValue();
            if (changed3 || L4 == marker) {
                // The disposable effect's callback holds both the list and the card and is keyed
                // on the card's visible state.
                ComposeLambdaE markerL2 = new ComposeLambdaE(21);
                L4 = markerL2;
                markerL2.items = overridden;
                markerL2.target = item;
                VarHandle.storeStoreFence();
                composer.updateRememberedValue(L4);
            }
            ComposeModifiers.disposableEffect(cond10, (ComposeFunction) L4, composer);
        } else {
            composer.skipToGroupEnd();
        }
        // The restart action captures every argument, so a later recomposition of this scope
        // reruns the method with the same inputs.
        RecomposeScope s = composer.endRestartGroup();
        if (s != null) {
            SectionRestart markerR = new SectionRestart();
            markerR.owner = this;
            markerR.state = enabled;
            markerR.width = widthSpec;
            markerR.height = heightSpec;
            markerR.animated = animated;
            markerR.expanded = expanded;
            markerR.highlighted = highlighted;
            markerR.content = content;
            VarHandle.storeStoreFence();
            s.block = markerR;
        }
    }

    /**
     * Draws every card and entry from the current lists, then ties two effects to the lists
     * themselves.
     */
    public void renderLists(int n, Composer composer) {
        composer.startRestartGroup(-74985928);
        int changedBit = n & 1;
        if (composer.shouldExecute(changedBit, changedBit != 0)) {
            ItemList cards3 = (ItemList) composer.consume(LocalCards.CARDS);
            ItemList entries3 = (ItemList) composer.consume(LocalCards.ENTRIES);
            WindowInfo windowInfo2 = (WindowInfo) (WindowSource) composer.consume(CompositionLocals.LOCAL_WINDOW_INFO);
            float width2 = DpConverter.width(windowInfo2.size());
            // Wide needs at least 480 high and at least 840 wide, both inclusive; 900 by 500
            // counts as wide, and 800 by 500 does not.
            boolean wide2 = FloatMath.compare(DpConverter.height(windowInfo2.size()), 480.0f) >= 0
                    && FloatMath.compare(width2, 840.0f) >= 0;
            composer.startReplaceGroup(952973683);
            // The iterator is cast to ListCursor, so the CARDS list has to return that cursor type
            // from listIterator.
            ListIterator i = cards3.listIterator();
            while (true) {
                ListCursor cursor = (ListCursor) i;
                if (!cursor.hasNext()) {
                    break;
                }
                CardState item = (CardState) cursor.next();
                // Each card gets a movable group keyed by its visible state object, so its
                // remembered slots stay with that card if the list order changes.
                composer.startMovableGroup(952975095, item.visible);
                // The 384 passed as n sets no bit in renderCard's 0x13 mask, so skipping there
                // depends only on its own changed checks.
                CardDefaults.POLICY.renderCard(item, wide2, composer, 384);
                composer.end(false);
            }
            composer.end(false);
            composer.startReplaceGroup(952982109);
            ListIterator j = entries3.listIterator();
            while (true) {
                ListCursor cursor = (ListCursor) j;
                if (!cursor.hasNext()) {
                    break;
                }
                EntryState item2 = (EntryState) cursor.next();
                composer.startMovableGroup(952983490, item2.visible);
                // The same pattern for entries; 48 sets no bit in renderEntry's mask of 3.
                CardDefaults.POLICY.renderEntry(item2, composer, 48);
                composer.end(false);
            }
            composer.end(false);
            // The two list sizes are boxed to serve as the effect's keys, while the effect block
            // itself is rebuilt only when a list instance changes.
            Integer currentKeys = cards3.size();
            Integer size = entries3.size();
            boolean changed7 = composer.changed(cards3) | composer.changed(entries3);
            Object L = composer.rememberedValue();
            ComposerKey marker = ComposeRuntime.EMPTY;
            if (changed7 || L == marker) {
                L = new ItemsEffect(cards3, entries3, null, 1);
                composer.updateRememberedValue(L);
            }
            ComposeModifiers.launchedEffectPair(currentKeys, size, (ComposeBlock) L, composer);
            boolean changed9 = composer.changed(cards3) | composer.changed(entries3);
            Object L2 = composer.rememberedValue();
            if (changed9 || L2 == marker) {
                // Keyed on a constant, so this disposable effect is set up once and rebuilt only
                // when a list instance changes.
                ComposeLambdaE markerL2 = new ComposeLambdaE(17);
                L2 = markerL2;
                markerL2.items = cards3;
                markerL2.target = entries3;
                VarHandle.storeStoreFence();
                composer.updateRememberedValue(L2);
            }
            ComposeFunction onDispose = (ComposeFunction) L2;
            ComposeModifiers.disposableEffect(UnitValue.INSTANCE, onDispose, composer);
        } else {
            composer.skipToGroupEnd();
        }
        RecomposeScope scope3 = composer.endRestartGroup();
        if (scope3 != null) {
            // The restart action holds only this policy, because renderLists reads all its data
            // from composition locals.
            RenderListsEffect markerR = new RenderListsEffect(14);
            markerR.owner = this;
            VarHandle.storeStoreFence();
            scope3.block = markerR;
        }
    }

    /**
     * Renders one entry like renderCard but without the wide-window flag, then attaches a handler
     * that is active only while the entry is enabled and visible or becoming visible.
     */
    public void renderEntry(EntryState item, Composer composer, int n) {
        composer.startRestartGroup(-1330679091);
        int dirty = n | (composer.changed(item) ? 4 : 2);
        // Masking with 3 keeps bit 0 and the "unchanged" bit 2; the result equals 2 only when the
        // item is unchanged and bit 0 of n is clear.
        if (composer.shouldExecute(dirty & 1, (dirty & 3) != 2)) {
            Object L = composer.rememberedValue();
            ComposerKey marker = ComposeRuntime.EMPTY;
            if (L == marker) {
                L = new FlagState(Boolean.FALSE);
                composer.updateRememberedValue(L);
            }
            FlagState flag = (FlagState) L;
            Object L2 = composer.rememberedValue();
            if (L2 == marker) {
                L2 = ReflectionHelper.mutableStateOf(Boolean.FALSE);
                composer.updateRememberedValue(L2);
            }
            BooleanState enterAnim = (BooleanState) L2;
            Object L3 = composer.rememberedValue();
            if (L3 == marker) {
                L3 = ReflectionHelper.mutableStateOf(Boolean.FALSE);
                composer.updateRememberedValue(L3);
            }
            BooleanState exitAnim = (BooleanState) L3;
            BooleanStateHolder visibleState = item.visible;
            float key = item.key;
            Object regime = visibleState.getValue();
            // itemBits equal to 4 means the item changed; it gates both the motion effect here and
            // the handler effect below.
            int itemBits = dirty & 0xE;
            boolean changed7 = itemBits == 4 | composer.changedInstance(flag);
            Object L4 = composer.rememberedValue();
            if (changed7 || L4 == marker) {
                EntryMotionEffect markerL = new EntryMotionEffect(item, flag, exitAnim, enterAnim, null);
                composer.updateRememberedValue(markerL);
                L4 = markerL;
            }
            ComposeModifiers.launchedEffect((ComposeBlock) L4, composer, regime);
            Boolean current = flag.currentValue();
            Boolean entered = (Boolean) enterAnim.getValue();
            entered.booleanValue();
            boolean changed2 = composer.changedInstance(flag);
            Object L5 = composer.rememberedValue();
            if (changed2 || L5 == marker) {
                L5 = new CardFlagEffect(flag, enterAnim, null, 1);
                composer.updateRememberedValue(L5);
            }
            ComposeModifiers.launchedEffectPair(current, entered, (ComposeBlock) L5, composer);
            ItemList entries = (ItemList) composer.consume(LocalCards.ENTRIES);
            ModifierKey companion = Modifiers.EMPTY;
            MeasurePolicy measure = ComposeFactory.boxPolicy(EqualityPolicy.TOP_LEFT, false);
            int currentCompoundKeyHash = Long.hashCode(composer.compoundKeyHash);
            CompositionContext compositionLocalMap = composer.currentLocals();
            Modifier materializedModifier = ModifierComposer.materialize(composer, companion);
            UiNode.COMPANION.getClass();
            NodeFactory factory = ComposeCaches.CONSTRUCTOR;
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode(factory);
            } else {
                composer.useNode();
            }
            Updater.set(ComposeCaches.SET_MEASURE_POLICY, composer, measure);
            Updater.set(ComposeCaches.SET_LOCALS, composer, compositionLocalMap);
            Updater.setHash(composer, currentCompoundKeyHash, ComposeCaches.SET_KEY_HASH);
            Updater.apply(ComposeCaches.APPLY_CHECK, composer);
            Updater.set(ComposeCaches.SET_MODIFIER, composer, materializedModifier);
            if ((Boolean) item.highlighted.getValue()) {
                composer.startReplaceGroup(1539337049);
                // Same layering as cards: the highlight sits at key minus 0.001, the placeholder
                // at key minus 0.002, and the content at key.
                Modifier modifier4 = Updater.zIndex(key - 0.001f);
                WidthSpec widthOverride = (WidthSpec) item.widthOverride.getValue();
                WidthSpec enter = widthOverride == null ? CardDefaults.DEFAULT_ENTRY_WIDTH : widthOverride;
                HeightSpec heightOverride = (HeightSpec) item.heightOverride.getValue();
                ModifierComposer.animatedVisibility(
                        flag,
                        modifier4,
                        enter,
                        heightOverride == null ? CardDefaults.DEFAULT_ENTRY_HEIGHT : heightOverride,
                        null,
                        ComposeModifiers.entryHighlightContent,
                        composer,
                        196608,
                        16
                );
                composer.end(false);
            } else {
                composer.startReplaceGroup(1540670824);
                ModifierComposer.animatedVisibility(
                        flag,
                        Updater.zIndex(key - 0.002f),
                        null,
                        null,
                        null,
                        ComposeModifiers.entryPlaceholderContent,
                        composer,
                        196608,
                        28
                );
                composer.end(false);
            }
            Modifier modifier5 = Updater.zIndex(key);
            WidthSpec enterSpec = (WidthSpec) item.width.getValue();
            if (enterSpec == null) {
                composer.startReplaceGroup(-781543796);
                EqualityPolicy policy5 = CardDefaults.POLICY;
                // Without scaled there is no input for the default spec to follow, so the fade-in
                // on a tween of 200 is created once and kept.
                Object fadeInSpec = composer.rememberedValue();
                if (fadeInSpec == marker) {
                    fadeInSpec = SpecFactory.fadeIn(ModifierHelpers.tween(200, null, 6), 2);
                    composer.updateRememberedValue(fadeInSpec);
                }
                enterSpec = (WidthSpec) fadeInSpec;
            } else {
                composer.startReplaceGroup(-781544726);
            }
            composer.end(false);
            HeightSpec exitSpec = (HeightSpec) item.height.getValue();
            if (exitSpec == null) {
                composer.startReplaceGroup(-781540757);
                EqualityPolicy policy6 = CardDefaults.POLICY;
                Object fadeOutSpec = composer.rememberedValue();
                if (fadeOutSpec == marker) {
                    // The default exit is a fade-out on a shorter tween of 150, also created once.
                    fadeOutSpec = SpecFactory.fadeOut(ModifierHelpers.tween(150, null, 6), 2);
                    composer.updateRememberedValue(fadeOutSpec);
                }
                exitSpec = (HeightSpec) fadeOutSpec;
            } else {
                composer.startReplaceGroup(-781541656);
            }
            composer.end(false);
            CardContentEffect contentEffect = new CardContentEffect(0);
            contentEffect.state = item;
            contentEffect.items = entries;
            VarHandle.storeStoreFence();
            ModifierComposer.animatedVisibility(
                    flag,
                    modifier5,
                    enterSpec,
                    exitSpec,
                    null,
                    LambdaFactory.composableLambda(110319151, contentEffect, composer),
                    composer,
                    196608,
                    16
            );
            HandlerState handlerState = ResourceHelper.rememberHandlerState(composer);
            // Enabled only when the entry's enabled state is true and the flag is either currently
            // visible or heading toward visible.
            boolean enabledRegime = (Boolean) item.enabled.getValue()
                    && ((Boolean) flag.currentState.getValue() || (Boolean) flag.targetState.getValue());
            Object L6 = composer.rememberedValue();
            // The handler callback is rebuilt when the item changed or on first composition.
            if (itemBits == 4 || L6 == marker) {
                EntryRenderEffect markerL5 = new EntryRenderEffect(17);
                L6 = markerL5;
                markerL5.entry = item;
                VarHandle.storeStoreFence();
                composer.updateRememberedValue(L6);
            }
            ReflectionHelper.attachHandler(handlerState, enabledRegime, null, (ComposeLambda) L6, composer, 0, 4);
            composer.end(true);
        } else {
            composer.skipToGroupEnd();
        }
        RecomposeScope scope2 = composer.endRestartGroup();
        if (scope2 != null) {
            ContentLambda markerR = new ContentLambda(15);
            markerR.owner = this;
            markerR.entry = item;
            VarHandle.storeStoreFence();
            scope2.block = markerR;
        }
    }

    /**
     * Entry counterpart of renderSectionAnimated: creates and remembers one EntryState and keeps
     * it in the entry list; there is no highlighted parameter, and a constant true is tested in
     * its place.
     */
    public void renderSection(BooleanState enabled, WidthSpec widthSpec, HeightSpec heightSpec, boolean animated, boolean expanded, ComposeBlock content, Composer composer, int n) {
        composer.startRestartGroup(385483896);
        int dirty = n | (composer.changed(widthSpec) ? 32 : 16) | (composer.changed(heightSpec) ? 256 : 128) | 0x1b0000
                | (composer.changedFlag(true) ? 8388608 : 4194304);
        if (composer.shouldExecute(dirty & 1, (0x2492493 & dirty) != 38347922)) {
            // This outer group opens whatever the override holds; the second end call below closes
            // it after the inner branch group.
            composer.startReplaceGroup(-791115566);
            // The OVERRIDE_ENTRIES list is used when present, and ENTRIES otherwise.
            List entries = (List) composer.consume(LocalCards.OVERRIDE_ENTRIES);
            if (entries == null) {
                composer.startReplaceGroup(1082860319);
                entries = (ItemList) composer.consume(LocalCards.ENTRIES);
            } else {
                composer.startReplaceGroup(1082858800);
            }
            composer.end(false);
            composer.end(false);
            Object L = composer.rememberedValue();
            ComposerKey marker = ComposeRuntime.EMPTY;
            if (L == marker) {
                // Takes from the same nextKey counter as cards, so keys stay unique across cards
                // and entries; an entry made after card 5 gets 6.
                float key = CardDefaults.nextKey;
                CardDefaults.nextKey = 1.0f + key;
                // Same initial state as a card, minus the hovered and pressed slots, and with the
                // entry's own default motion.
                EntryState state2 = new EntryState();
                L = state2;
                state2.visible = enabled;
                state2.key = key;
                state2.width = ReflectionHelper.mutableStateOf(null);
                state2.height = ReflectionHelper.mutableStateOf(null);
                Boolean b = Boolean.TRUE;
                state2.highlighted = ReflectionHelper.mutableStateOf(b);
                state2.enabled = ReflectionHelper.mutableStateOf(b);
                state2.widthOverride = ReflectionHelper.mutableStateOf(null);
                state2.heightOverride = ReflectionHelper.mutableStateOf(null);
                state2.motion = ReflectionHelper.mutableStateOf(ComposeModifiers.defaultEntryMotion);
                VarHandle.storeStoreFence();
                composer.updateRememberedValue(L);
            }
            EntryState item = (EntryState) L;
            BooleanState cond = ReflectionHelper.rememberUpdated(widthSpec, composer);
            BooleanState cond2 = ReflectionHelper.rememberUpdated(heightSpec, composer);
            BooleanState cond3 = ReflectionHelper.rememberUpdated(animated, composer);
            BooleanState cond4 = ReflectionHelper.rememberUpdated(expanded, composer);
            BooleanState cond5 = ReflectionHelper.rememberUpdated(null, composer);
            BooleanState cond6 = ReflectionHelper.rememberUpdated(null, composer);
            BooleanState cond7 = ReflectionHelper.rememberUpdated(content, composer);
            // Any change to the item or to one of the wrappers replaces the stored
            // EntryListEffect.
            boolean changed = composer.changed(item) | composer.changed(cond) | composer.changed(cond2)
                    | composer.changed(cond3) | composer.changed(cond4) | composer.changed(cond5)
                    | composer.changed(cond6) | composer.changed(cond7);
            Object L2 = composer.rememberedValue();
            if (changed || L2 == marker) {
                EntryListEffect effect = new EntryListEffect();
                L2 = effect;
                effect.entry = item;
                effect.width = cond;
                effect.height = cond2;
                effect.animated = cond3;
                effect.expanded = cond4;
                effect.widthOverride = cond5;
                effect.heightOverride = cond6;
                effect.content = cond7;
                VarHandle.storeStoreFence();
                composer.updateRememberedValue(L2);
            }
            ComposeModifiers.sideEffect((ComposeLambda) L2, composer);
            Object enabledValue = enabled.getValue();
            boolean changed2 = composer.changedInstance(entries) | composer.changed(item);
            Object L3 = composer.rememberedValue();
            if (changed2 || L3 == marker) {
                // Kind 4 of the shared render effect, which renderSectionAnimated creates as kind
                // 3; it is keyed on the current value of enabled.
                CardRenderEffect markerL = new CardRenderEffect(enabled, entries, item, null, 4);
                composer.updateRememberedValue(markerL);
                L3 = markerL;
            }
            ComposeModifiers.launchedEffect((ComposeBlock) L3, composer, enabledValue);
            BooleanState cond8 = item.visible;
            boolean changed3 = composer.changedInstance(entries) | composer.changed(item);
            Object L4 = composer.rememberedValue();
            if (changed3 || L4 == marker) {
                ComposeLambdaE markerL2 = new ComposeLambdaE(19);
                L4 = markerL2;
                markerL2.items = entries;
                markerL2.target = item;
                VarHandle.storeStoreFence();
                composer.updateRememberedValue(L4);
            }
            ComposeModifiers.disposableEffect(cond8, (ComposeFunction) L4, composer);
        } else {
            composer.skipToGroupEnd();
        }
        // The restart action captures every argument except the composer and n.
        RecomposeScope s = composer.endRestartGroup();
        if (s != null) {
            EntryCallbackEffect markerR = new EntryCallbackEffect();
            markerR.owner = this;
            markerR.state = enabled;
            markerR.width = widthSpec;
            markerR.height = heightSpec;
            markerR.animated = animated;
            markerR.expanded = expanded;
            markerR.content = content;
            VarHandle.storeStoreFence();
            s.block = markerR;
        }
    }

    /**
     * Returns false for every kind and every pair, including two identical references.
     */
    @Override
    public boolean neverEquivalent(Object other, Object other2) {
        return false;
    }

    /**
     * Only kinds 20 and 25 have their own names; every other kind uses Object.toString.
     */
    @Override
    public String toString() {
        switch (kind) {
            case 20:
                return "NeverEqualPolicy";
            case 25:
                return "ReferentialEqualityPolicy";
            default:
                return super.toString();
        }
    }
}

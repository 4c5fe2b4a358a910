package unnamed;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;

/**
 * The fields mean different things per dispatchIndex. In case 0 they hold holders and functions;
 * in the default branch they hold a config, callback, preferences, list and app info. A field
 * filled for the other index fails its cast.
 */
public final class ComposeLambdaContent implements TriFunction {
    public boolean showPercent;
    public BooleanState valueState;
    public Object themeState;
    public Object packageManager;
    public Object preferences;
    public Object packageList;
    public Object appInfo;
    public BooleanState progressState;
    public final int dispatchIndex;

    public ComposeLambdaContent(int index) {
        this.dispatchIndex = index;
    }

    @Override
    public Object invoke(Object scope, Object composer, Object flags) {
        UnitValue unit = UnitValue.INSTANCE;
        switch (this.dispatchIndex) {
            case 0: {
                boolean showPercent = this.showPercent;
                var themeHolder = (ThemeHolder) this.themeState;
                var pkgMgr = (PackageManager) this.packageManager;
                var valueState = (BooleanStateHolder) this.valueState;
                var screenMode = (ScreenMode) this.preferences;
                var pkgList = (ComposeFunction) this.packageList;
                var progressState = (FloatStateHolder) this.progressState;
                var appInfo = (ComposeFunction) this.appInfo;
                var runtimeComposer = (UiComposer) composer;
                int localMask = (int) flags;
                // When bits 0x11 of the flags equal 0x10, false is passed as the second argument;
                // otherwise the body is skipped to the group end.
                if (runtimeComposer.shouldExecute(localMask & 1, (localMask & 0x11) != 0x10)) {
                    var rootFn = ComposableLambdas.rememberRoot(ComposeModifiers.rootKey, EqualityPolicy.NEVER, runtimeComposer, 0);
                    var hash = Long.hashCode(runtimeComposer.compoundKeyHash);
                    var ctx = runtimeComposer.getCompositionContext();
                    var composed = ModifierComposer.materialize(runtimeComposer, BaseModifier.DEFAULT);
                    var node = ComposeCaches.blockCache;
                    // Either a new node is created or the existing one reused, then key, context,
                    // hash, initializer and modifier are written in this order. The endGroup(true)
                    // at the end closes this node.
                    runtimeComposer.startReusableNode();
                    if (runtimeComposer.inserting) {
                        runtimeComposer.createNode(node);
                    } else {
                        runtimeComposer.useNode();
                    }
                    var composerRef = runtimeComposer;
                    NodeUpdater.set(ComposeCaches.setKeyWriter, composerRef, rootFn);
                    NodeUpdater.set(ComposeCaches.setContextWriter, composerRef, ctx);
                    NodeUpdater.set(ComposeCaches.setHashWriter, composerRef, (Integer) hash);
                    NodeUpdater.init(ComposeCaches.setInitializer, composerRef);
                    NodeUpdater.set(ComposeCaches.setModifierWriter, composerRef, composed);
                    var headerContent = new ContentLambda(9);
                    headerContent.themeHolder = themeHolder;
                    headerContent.packageManager = pkgMgr;
                    // Each lambda's fields are filled and fenced before it is handed to
                    // composableLambda.
                    VarHandle.storeStoreFence();
                    // The integer keys identify each composable lambda and must stay distinct and
                    // unchanged between compositions.
                    var header = ComposeFactory.composableLambda(365328137, headerContent, runtimeComposer);
                    var bodyContent = new ComposeLambdaA(2);
                    bodyContent.valueState = valueState;
                    bodyContent.screenMode = screenMode;
                    bodyContent.packageList = pkgList;
                    VarHandle.storeStoreFence();
                    var body = ComposeFactory.composableLambda(515899584, bodyContent, runtimeComposer);
                    boolean visible = ((Boolean) valueState.getValue()).booleanValue();
                    var titleContent = new ComposeLambdaB(5);
                    titleContent.theme = themeHolder;
                    VarHandle.storeStoreFence();
                    var content = ComposeFactory.composableLambda(-284557199, titleContent, runtimeComposer);
                    ComposeFactory.createSurface(null, header, body, null, null, null, visible, false, content, runtimeComposer, 0x300001B0, 0x1b9);
                    if (showPercent) {
                        // The two branches use different group keys so toggling showPercent swaps
                        // groups. The else branch opens an empty group to keep the group nesting
                        // balanced.
                        runtimeComposer.startReplaceGroup(-2012014486);
                        var columnMod = ModifierHelpers.padding(ModifierConstants.BASE, 16.0f, 0.0f, 16.0f, 12.0f, 2);
                        var vAlign = EqualityPolicy.CENTER;
                        var rowPolicy = LayoutFactory.rowOrColumn(ComposeModifiers.dp(12.0f), vAlign, runtimeComposer, 0x36);
                        var rowHash = Long.hashCode(runtimeComposer.compoundKeyHash);
                        var rowCtx = runtimeComposer.getCompositionContext();
                        var rowMod = ModifierComposer.materialize(runtimeComposer, columnMod);
                        runtimeComposer.startReusableNode();
                        if (runtimeComposer.inserting) {
                            runtimeComposer.createNode(node);
                        } else {
                            runtimeComposer.useNode();
                        }
                        var rowComposer = runtimeComposer;
                        NodeUpdater.set(ComposeCaches.setKeyWriter, rowComposer, rowPolicy);
                        NodeUpdater.set(ComposeCaches.setContextWriter, rowComposer, rowCtx);
                        NodeUpdater.set(ComposeCaches.setHashWriter, rowComposer, (Integer) rowHash);
                        NodeUpdater.init(ComposeCaches.setInitializer, rowComposer);
                        NodeUpdater.set(ComposeCaches.setModifierWriter, rowComposer, rowMod);
                        float progressValue = progressState.getFloatValue();
                        // The slider runs from 0.01 to 1.0. The text shows progress times 100; for
                        // example 0.35 shows the formatted 35.0 followed by %.
                        var percentRange = ReflectionHelper.createRange(0.01f, 1.0f);
                        var animationSpec = AnimationStep.Step;
                        var animState = new SliderStepState();
                        animState.value = 1.0f;
                        animState.running = true;
                        VarHandle.storeStoreFence();
                        // The non-short-circuit | makes both changed() calls always run. The label
                        // lambda is rebuilt only when either input changed or nothing is
                        // remembered yet.
                        boolean needsUpdate = runtimeComposer.changed(progressState) | runtimeComposer.changed(appInfo);
                        Object label = runtimeComposer.rememberedValue();
                        if (needsUpdate || label == ComposeRuntime.EMPTY) {
                            var labelLambda = new ComposeLambdaE(8);
                            label = labelLambda;
                            labelLambda.progress = progressState;
                            labelLambda.appInfo = appInfo;
                            VarHandle.storeStoreFence();
                            rowComposer.updateRememberedValue(label);
                        }
                        LinearProgress.animate(progressValue, (ComposeFunction) label, animState, false, percentRange, 0, 0.0f, null, animationSpec, 0.0f, runtimeComposer, 0, 0x3BE8);
                        var progressText = FloatFormatter.format(progressState.getFloatValue() * 100.0f) + "%";
                        var layoutMod = ModifierConstants.size(40.0f);
                        var onBgColor = ((ThemeColors) runtimeComposer.consume(ColorSchemeKey.KEY)).getOnBackground();
                        var textStyle = TextStyles.getStyle(13);
                        var shape = ShapeProvider.rounded(6);
                        TextComposable.text(progressText, layoutMod, onBgColor, textStyle, null, 0L, shape, 0L, 0, false, 0, 0, null, runtimeComposer, 0x6030, 0, 0x3FBE8);
                        // Closes the row node first, then the replace group opened at the start of
                        // this branch.
                        runtimeComposer.endGroup(true);
                        runtimeComposer.endGroup(false);
                    } else {
                        runtimeComposer.startReplaceGroup(-2010845476);
                        runtimeComposer.endGroup(false);
                    }
                    runtimeComposer.endGroup(true);
                } else {
                    runtimeComposer.skipToGroupEnd();
                }
                return unit;
            }
            default: {
                var themeConfig = (ThemeConfig) this.themeState;
                var callback = (ComposeCallback) this.packageManager;
                boolean showPercent = this.showPercent;
                var prefs = (SharedPreferences) this.preferences;
                var pkgList = (ArrayList) this.packageList;
                var appInfo = (ApplicationInfo) this.appInfo;
                var valueState = this.valueState;
                var progressStateHolder = this.progressState;
                var item = (ComposeItem) scope;
                var composer2 = (UiComposer) composer;
                int mask2 = (int) flags;
                // If the caller passed no change state for item (bits 1 and 2 clear), it is
                // compared here: 4 when changed, 2 when unchanged.
                if ((mask2 & 6) == 0) {
                    mask2 |= composer2.changed(item) ? 4 : 2;
                }
                // When bits 0x13 of the mask equal 0x12, false is passed as the second argument;
                // otherwise the body is skipped to the group end.
                if (composer2.shouldExecute(mask2 & 1, (mask2 & 0x13) != 0x12)) {
                    var shaped = ComposeModifiers.applyShape(
                            ScopeProvider.provide(ModifierHelpers.fillMax(ModifierConstants.ROOT)), themeConfig.shape);
                    // The single | makes all three change checks run every time. The body lambda
                    // is rebuilt only when one of them reports a change.
                    boolean needsRecompose = composer2.changedFlag(showPercent) | composer2.changedInstance(prefs)
                            | composer2.changedInstance(pkgList);
                    Object body = composer2.rememberedValue();
                    if (needsRecompose || body == ComposeRuntime.EMPTY) {
                        var bodyLambda = new ComposeLambdaC(1);
                        body = bodyLambda;
                        bodyLambda.showPercent = showPercent;
                        bodyLambda.preferences = prefs;
                        bodyLambda.packageList = pkgList;
                        bodyLambda.valueState = valueState;
                        VarHandle.storeStoreFence();
                        composer2.updateRememberedValue(body);
                    }
                    // The item's change bits are shifted into bits 7 to 9; for example a mask of 4
                    // becomes 0x100.
                    ViewUtil.renderContent(mask2 << 6 & 0x380, 504, null, null, null,
                            (ComposeFunction) body, composer2, callback, shaped, null, item, false);
                    boolean rowLabel = ((Boolean) progressStateHolder.getValue()).booleanValue();
                    Object slot = composer2.rememberedValue();
                    // Created once and then kept. It is not rebuilt when progressStateHolder
                    // changes, since only an empty slot triggers creation.
                    if (slot == ComposeRuntime.EMPTY) {
                        var slotLambda = new ComposeLambdaD(19);
                        slot = slotLambda;
                        slotLambda.progress = progressStateHolder;
                        VarHandle.storeStoreFence();
                        composer2.updateRememberedValue(slot);
                    }
                    ItemCreator.decorateUiLabel(rowLabel, appInfo, (ComposeLambda) slot, composer2, 0x180);
                } else {
                    composer2.skipToGroupEnd();
                }
                return unit;
            }
        }
    }
}

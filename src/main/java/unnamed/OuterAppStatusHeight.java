package unnamed;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.lang.invoke.VarHandle;
import java.util.List;

public final class OuterAppStatusHeight implements QuadFunction {
    public List appItems;
    public SharedPreferences prefs;
    public ThemeState themeState;
    public PackageManager packageManager;

    @Override
    public final Object invoke(Object outerLoopSnapshotIter, Object outerLoopEval, Object throwAway, Object invokeByteCodeCallStackIter) {
        ItemScope scope = (ItemScope) outerLoopSnapshotIter;
        int index = ((Number) outerLoopEval).intValue();
        UiComposer composer = (UiComposer) throwAway;
        int flags = ((Number) invokeByteCodeCallStackIter).intValue();
        // Bits 2 and 4 record whether scope is unchanged or changed, and bits 16 and 32 do the
        // same for index. They are filled in only when the caller left them unset.
        if ((flags & 6) == 0) {
            flags |= composer.changed(scope) ? 4 : 2;
        }
        if ((flags & 48) == 0) {
            flags |= composer.changedInt(index) ? 32 : 16;
        }
        // Runs the body unless (flags & 147) == 146, that is, both arguments unchanged (2 and 16),
        // bit 128 set and bit 1 clear.
        if (composer.shouldExecute(flags & 1, (flags & 147) != 146)) {
            ThemeHolder app = (ThemeHolder) this.appItems.get(index);
            composer.startReplaceGroup(-654719019);
            // One preference key per app, e.g. "outer_app_status_height_" followed by app.key.
            String exportKey = "outer_app_status_height_".concat(app.key);
            UiModifier m = ModifierHelpers.padding(ModifierConstants.EMPTY, 0.0F, 0.0F, 0.0F, 6.0F, 7);
            SharedPreferences preferences = this.prefs;
            ThemeState state = this.themeState;
            PackageManager pm = this.packageManager;
            StatusHeightArgs obj = new StatusHeightArgs();
            obj.app = app;
            obj.prefs = preferences;
            obj.key = exportKey;
            obj.themeState = state;
            obj.packageManager = pm;
            // All fields of obj are written before the fence, so they are stored before the object
            // is handed to the lambda.
            VarHandle.storeStoreFence();
            ComposeModifiers.container(m, KotlinHelpers.composableLambda(128795004, obj, composer), composer, 24582);
            composer.endGroup(false);
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}

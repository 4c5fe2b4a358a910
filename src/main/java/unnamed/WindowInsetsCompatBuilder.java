package unnamed;

import android.view.WindowInsets;

public abstract class WindowInsetsCompatBuilder extends InsetsBuilderBase {
    public final WindowInsets.Builder builder = new WindowInsets.Builder();

    @Override
    public InsetsCompat build() {
        // Subclass inset types are applied before building. Root window data is then cleared, and
        // the overridden and stable insets are copied over.
        applyInsetTypes();
        InsetsCompat insets = InsetsCompat.fromView(null, this.builder.build());
        InsetsImpl impl = insets.impl;
        impl.setRootWindowInsets(null);
        impl.setRootViewData(null);
        impl.setOverriddenInsets(this.overriddenInsets);
        impl.setStableInsets(this.stableInsets);
        return insets;
    }
}

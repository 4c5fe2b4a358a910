/*
 * Holds the arguments for one side-app action menu entry and, on click, hands them with the
 * clicked view to FlipDesktopFolderHook.handleSideAppActionMenuClick, so each entry needs its own
 * instance carrying its action, target, package name and folder item.
 */
package com.valvidex.flipextra;

import android.content.Context;
import android.view.View;

public final class SideAppActionMenuClickListener implements View.OnClickListener {
    private final Runnable action;
    private final Context context;
    private final Object target;
    private final String packageName;
    private final FlipFolderStore.FolderItem item;

    public SideAppActionMenuClickListener(
            Runnable action,
            Context context,
            Object target,
            String packageName,
            FlipFolderStore.FolderItem item
    ) {
        this.action = action;
        this.context = context;
        this.target = target;
        this.packageName = packageName;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        FlipDesktopFolderHook.handleSideAppActionMenuClick(action, context, target, packageName, item, view);
    }
}

/*
 * Test stand-in for systemui's status-bar clock view, which is absent here: only its class name,
 * which OuterStatusBarClockHook loads from the target's class loader, matters.
 */
package com.android.systemui.statusbar.policy;

import android.content.Context;
import android.widget.TextView;

public class Clock extends TextView {
    public Clock(Context context) {
        super(context);
    }
}

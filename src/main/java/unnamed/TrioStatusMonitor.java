package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.List;

/**
 * Ties status sampling and listener registration to the host view's attach and detach. The
 * battery, Wi-Fi and cellular levels use -1 for "unknown".
 */
public final class TrioStatusMonitor implements View.OnAttachStateChangeListener {
    public Context context;
    public View view;
    public SharedPreferences preferences;
    public TelephonyManager telephonyManager;
    public ConnectivityManager connectivityManager;
    public WifiManager wifiManager;
    public DisplayManager displayManager;
    public Handler handler;
    public TrioRunnable layoutTask;
    public TrioRunnable sampleTask;
    public TrioRunnable refreshTask;
    public TrioPreferenceListener prefListener;
    public TrioLayoutListener layoutListener;
    public TrioDisplayListener displayListener;
    public TrioBatteryReceiver batteryReceiver;
    public TrioWifiCallback wifiCallback;
    public TrioCellCallback cellCallback;
    
    public int batteryLevel;
    public int wifiLevel;
    public int cellLevel;
    
    public boolean charging;
    public boolean attached;
    public long attachTime;
    public boolean batteryRegistered;
    public boolean wifiRegistered;
    public boolean cellRegistered;
    public boolean displayRegistered;
    public Boolean cameraBelow;
    public Network network;

    /**
     * Does nothing while detached. Any failure in the reflective calls is logged and not thrown,
     * so a host without these methods only loses the update.
     */
    public final void pushStatus() {
        View host = this.view;
        if (!this.attached) return;

        Object result;
        try {
            ModuleUtils.invokeMethod(host, "putVariableNumber", "flip2_battery", (double) this.batteryLevel);
            ModuleUtils.invokeMethod(host, "putVariableNumber", "flip2_charging", this.charging ? 1.0d : 0.0d);
            ModuleUtils.invokeMethod(host, "putVariableNumber", "flip2_wifi", (double) this.wifiLevel);
            ModuleUtils.invokeMethod(host, "putVariableNumber", "flip2_cell", (double) this.cellLevel);
            // Always 1 here. It is written after the levels and before requestUpdate, so one
            // update carries the whole set.
            ModuleUtils.invokeMethod(host, "putVariableNumber", "flip2_data_ready", 1.0d);
            ModuleUtils.invokeMethod(host, "requestUpdate");

            // A negative level is shown as the fallback word rather than a number. For example,
            // wifiLevel 2 gives "2/3" and cellLevel 3 gives "3/4".
            String battery = batteryLevel >= 0 ? batteryLevel + "%" : "未知";
            String wifi = wifiLevel >= 0 ? wifiLevel + "/3" : "未知";
            String cell = cellLevel >= 0 ? cellLevel + "/4" : "未知";
            host.setContentDescription("三合一时钟，电量" + battery + "，Wi-Fi " + wifi + "，移动信号" + cell);
            
            ModuleUtils.log("NativeTrio data battery=" + batteryLevel + " charging=" + charging + " wifi=" + wifiLevel + " cell=" + cellLevel + " size=" + host.getWidth() + "x" + host.getHeight(), null);
            result = Unit.INSTANCE;
        } catch (Throwable e) {
            result = ModuleUtils.createFailure(e);
        }
        Throwable exception = ResultUtils.exceptionOrNull(result);
        if (exception != null) {
            ModuleUtils.log("NativeTrio MAML data update failed", exception);
        }
    }

    /**
     * Returns without effect until the host is attached and laid out with a non-zero height. A
     * missing display, cutout or rect list also leaves cameraBelow unchanged.
     */
    public final void checkCameraPosition() {
        View host = this.view;
        if (!this.attached) return;
        if (!host.isLaidOut() || host.getHeight() == 0) return;

        Object result;
        try {
            Display d = host.getDisplay();
            if (d == null) {
                result = Unit.INSTANCE;
            } else {
                DisplayCutout cutout = d.getCutout();
                if (cutout == null) {
                    result = Unit.INSTANCE;
                } else {
                    List<Rect> cutoutRects = cutout.getBoundingRects();
                    if (cutoutRects == null) {
                        result = Unit.INSTANCE;
                    } else {
                        Rect largest = null;
                        for (Rect rect : cutoutRects) {
                            // Width times height is computed in long, so large rects cannot
                            // overflow int. On equal areas the first rect in the list wins.
                            if (largest == null || ((long) rect.width() * rect.height()) > ((long) largest.width() * largest.height())) {
                                largest = rect;
                            }
                        }
                        
                        // A cutout counts only if it is at least half the host's height. For
                        // example, a 400 px host needs a cutout at least 200 px tall.
                        if (largest == null || largest.height() < (host.getHeight() / 2)) {
                            result = Unit.INSTANCE;
                        } else {
                            int[] hostPos = new int[2];
                            host.getLocationOnScreen(hostPos);
                            // Both sides are screen coordinates. For example, a host at y=100 with
                            // height 400 has its midpoint at 300, so a cutout centred at 350 is
                            // "below".
                            boolean below = largest.exactCenterY() > ((float)hostPos[1] + ((float)host.getHeight() / 2.0f));
                            Boolean isBelow = below;
                            
                            // Pushes only on change. cameraBelow is null after detach, so the
                            // first result after an attach is always sent.
                            if (!isBelow.equals(this.cameraBelow)) {
                                ModuleUtils.invokeMethod(host, "putVariableNumber", "flip2_camera_below", below ? 1.0d : 0.0d);
                                ModuleUtils.invokeMethod(host, "requestUpdate");
                                this.cameraBelow = isBelow;
                                ModuleUtils.log("NativeTrio direction rotation=" + d.getRotation() + " camera=" + largest + " hostY=" + hostPos[1] + " height=" + host.getHeight() + " below=" + below, null);
                            }
                            result = Unit.INSTANCE;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            result = ModuleUtils.createFailure(e);
        }
        Throwable exception = ResultUtils.exceptionOrNull(result);
        if (exception != null) {
            ModuleUtils.log("NativeTrio direction unavailable", exception);
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Repeated attach calls are ignored until a detach clears the flag.
        if (this.attached) return;
        
        this.attached = true;
        this.attachTime = SystemClock.elapsedRealtime();
        
        this.preferences.registerOnSharedPreferenceChangeListener(this.prefListener);
        this.handler.post(this.layoutTask);
        this.view.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        this.handler.post(this.sampleTask);
        
        Object result;
        try {
            // Each registration has its own try block, so one failure does not skip the others.
            // The flag is set only on success, so detach unregisters only what was registered.
            this.displayManager.registerDisplayListener(this.displayListener, this.handler);
            this.displayRegistered = true;
            result = Unit.INSTANCE;
        } catch (Throwable e) {
            result = ModuleUtils.createFailure(e);
        }
        Throwable exception = ResultUtils.exceptionOrNull(result);
        if (exception != null) {
            ModuleUtils.log("NativeTrio direction listener unavailable", exception);
        }
        
        // The same refresh task is posted twice, at 2 s and at 15 s after attach. Both are removed
        // on detach.
        this.handler.postDelayed(this.refreshTask, 2000L);
        this.handler.postDelayed(this.refreshTask, 15000L);

        Object result2;
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            this.context.registerReceiver(this.batteryReceiver, filter, 4);
            this.batteryRegistered = true;
            result2 = Unit.INSTANCE;
        } catch (Throwable e) {
            result2 = ModuleUtils.createFailure(e);
        }
        Throwable exception2 = ResultUtils.exceptionOrNull(result2);
        if (exception2 != null) {
            ModuleUtils.log("NativeTrio battery unavailable", exception2);
        }

        Object result3;
        try {
            // Starts at 0 until the callback reports a level. It falls to -1 if registration
            // throws.
            this.wifiLevel = 0;
            NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            this.connectivityManager.registerNetworkCallback(request, this.wifiCallback, this.handler);
            this.wifiRegistered = true;
            result3 = Unit.INSTANCE;
        } catch (Throwable e) {
            result3 = ModuleUtils.createFailure(e);
        }
        Throwable exception3 = ResultUtils.exceptionOrNull(result3);
        if (exception3 != null) {
            this.wifiLevel = -1;
            ModuleUtils.log("NativeTrio Wi-Fi unavailable", exception3);
        }

        Object result4;
        try {
            // With no SIM the level is 0. A SIM with no signal data gives -1, and any exception
            // also gives -1.
            int simState = this.telephonyManager.getSimState();
            int strength = 0;
            if (simState != TelephonyManager.SIM_STATE_ABSENT) {
                SignalStrength sigStrength = this.telephonyManager.getSignalStrength();
                if (sigStrength != null) {
                    strength = sigStrength.getLevel();
                } else {
                    strength = -1;
                }
            }
            this.cellLevel = strength;
            this.telephonyManager.registerTelephonyCallback(this.context.getMainExecutor(), this.cellCallback);
            this.cellRegistered = true;
            result4 = Unit.INSTANCE;
        } catch (Throwable e) {
            result4 = ModuleUtils.createFailure(e);
        }
        Throwable exception4 = ResultUtils.exceptionOrNull(result4);
        if (exception4 != null) {
            this.cellLevel = -1;
            ModuleUtils.log("NativeTrio cellular unavailable", exception4);
        }

        // A single push after all sources are sampled, so the host never sees a partly filled set
        // from this attach.
        this.pushStatus();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Cleared first, so any task still running returns early from pushStatus and
        // checkCameraPosition.
        this.attached = false;
        this.handler.removeCallbacks(this.refreshTask);
        this.handler.removeCallbacks(this.layoutTask);
        
        this.preferences.unregisterOnSharedPreferenceChangeListener(this.prefListener);
        this.handler.removeCallbacks(this.sampleTask);
        
        ViewTreeObserver observer = this.view.getViewTreeObserver();
        if (observer != null && observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(this.layoutListener);
        }
        
        if (this.displayRegistered) {
            try {
                this.displayManager.unregisterDisplayListener(this.displayListener);
            } catch (Throwable e) {
                ModuleUtils.createFailure(e);
            }
        }
        this.displayRegistered = false;
        // Reset so the next attach pushes the camera direction again.
        this.cameraBelow = null;

        if (this.batteryRegistered) {
            try {
                this.context.unregisterReceiver(this.batteryReceiver);
            } catch (Throwable e) {
                ModuleUtils.createFailure(e);
            }
        }
        if (this.wifiRegistered) {
            try {
                this.connectivityManager.unregisterNetworkCallback(this.wifiCallback);
            } catch (Throwable e) {
                ModuleUtils.createFailure(e);
            }
        }
        if (this.cellRegistered) {
            try {
                this.telephonyManager.unregisterTelephonyCallback(this.cellCallback);
            } catch (Throwable e) {
                ModuleUtils.createFailure(e);
            }
        }
        
        // Flags are cleared even when an unregister call threw, so the next attach registers
        // afresh.
        this.batteryRegistered = false;
        this.wifiRegistered = false;
        this.cellRegistered = false;
        this.network = null;
        // Levels go back to "unknown". Battery stays -1 after the next attach until the receiver
        // reports.
        this.batteryLevel = -1;
        this.wifiLevel = -1;
        this.cellLevel = -1;
        this.charging = false;
    }
}

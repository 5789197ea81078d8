/*
 * Takes the calls that BatteryStateReceiver passes on and appends them to the monitor's series. It
 * does so only while the static DeviceStateMonitor.monitoring flag is set, so broadcasts that
 * arrive between chunks leave no entries.
 */
package com.zenravex.core;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;

import java.util.HashMap;

/**
 * Records battery and power-save changes into the monitor's series while it is monitoring.
 */
public final class PowerStateListener {

    public final DeviceStateMonitor monitor;

    public PowerStateListener(final DeviceStateMonitor monitor) {
        this.monitor = monitor;
    }

    // The level as a fraction, computed as startMonitoring does.
    public final void onBatteryChanged(final Intent batteryIntent) {
        if (!DeviceStateMonitor.monitoring) return;
        final int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // For example, level 50 and scale 100 give 5000 / 100.0 = 50.0, then 0.5. An extra that is
        // missing reads as -1.
        monitor.recordBatteryLevel(level * 100 / (float) scale / 100);
    }

    public final void onPowerSaveModeChanged() {
        if (!DeviceStateMonitor.monitoring) return;
        final HashMap<String, Object> event = new HashMap<String, Object>();
        // The time is the monitor's shared seconds counter cast to long. The state is read afresh
        // from PowerManager, because the broadcast itself carries no value.
        event.put("time", (long) DeviceStateMonitor.elapsedSeconds);
        event.put("state", ((PowerManager) monitor.activity.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode());
        monitor.powerSaveStates.add(event);
    }
}

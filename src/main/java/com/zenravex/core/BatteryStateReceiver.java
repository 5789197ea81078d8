/*
 * Routes two system broadcasts to a PowerStateListener. Battery-changed intents are passed on
 * whole, and power-save-mode changes become a call with no arguments. Any other action that
 * reaches the receiver is dropped.
 */
package com.zenravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Passes battery changes and power-save mode changes on to the PowerStateListener.
 */
public final class BatteryStateReceiver extends BroadcastReceiver {

    public final PowerStateListener listener;

    public BatteryStateReceiver(final PowerStateListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // The whole intent is passed on because the listener reads the level and scale from
            // its extras.
            listener.onBatteryChanged(intent);
        } else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(intent.getAction())) {
            listener.onPowerSaveModeChanged();
        }
    }
}

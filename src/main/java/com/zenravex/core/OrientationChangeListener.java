/*
 * Forwards each reading of Android's OrientationEventListener to
 * DeviceStateMonitor.recordOrientation. Readings arrive only after enable() is called, and they
 * are -1 (ORIENTATION_UNKNOWN) while the device lies flat.
 */
package com.zenravex.core;

import android.app.Activity;
import android.view.OrientationEventListener;

/**
 * Passes the device's orientation, in degrees, on to the monitor.
 */
public final class OrientationChangeListener extends OrientationEventListener {

    public final DeviceStateMonitor monitor;

    public OrientationChangeListener(final DeviceStateMonitor monitor, final Activity activity) {
        super(activity);
        this.monitor = monitor;
    }

    @Override
    public final void onOrientationChanged(final int degrees) {
        monitor.recordOrientation(degrees);
    }
}

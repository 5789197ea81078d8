/*
 * Takes one temperature reading and maps it to a thermal level from 0 to 3 for the
 * DeviceStateMonitor, or reports -1 when the value is NaN.
 */
package com.zenravex.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class TemperatureSensorListener
        implements SensorEventListener {

    public final DeviceStateMonitor monitor;
    public final SensorManager sensorManager;

    public TemperatureSensorListener(final DeviceStateMonitor monitor,
            final SensorManager sensorManager) {
        this.monitor = monitor;
        this.sensorManager = sensorManager;
    }

    public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    public final void onSensorChanged(final SensorEvent event) {
        // Unregistering on the first event makes each registration a single sample; a new reading
        // needs the listener registered again.
        sensorManager.unregisterListener(this);
        final float temperature = event.values[0];
        if (!Float.isNaN(temperature)) {
            final int thermalState;
            // Bounds are inclusive: 40 gives 0, 40.5 and 55 give 1, 70 gives 2 and 70.1 gives 3.
            if (temperature <= 40f) {
                thermalState = 0;
            } else if (temperature <= 55f) {
                thermalState = 1;
            } else if (temperature <= 70f) {
                thermalState = 2;
            } else {
                thermalState = 3;
            }
            monitor.recordThermalState(thermalState);
        } else {
            monitor.recordThermalState(-1);
        }
    }

}

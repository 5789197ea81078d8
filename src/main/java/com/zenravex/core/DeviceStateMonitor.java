package com.zenravex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.view.OrientationEventListener;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps timestamped series of device state (thermal, power save, memory, battery, orientation,
 * focus) for one recording. Every entry is stamped with the static elapsedSeconds, truncated to a
 * whole number.
 */
public final class DeviceStateMonitor {

    public final Activity activity;
    /**
     * Static, so it is shared by every instance. Each entry may hold a "samples" list, which
     * startMonitoring trims down to its last sample.
     */
    public static final ArrayList<HashMap<String, Object>> sampleSeries = new ArrayList<HashMap<String, Object>>();
    public final ArrayList<HashMap<String, Object>> thermalStates;
    public final ArrayList<HashMap<String, Object>> powerSaveStates;
    public final ArrayList<HashMap<String, Object>> memoryUsages;
    public final ArrayList<HashMap<String, Object>> batteryLevels;
    public final ArrayList<HashMap<String, Object>> orientations;
    public final ArrayList<HashMap<String, Object>> focusChanges;

    public final ArrayList<Float> temperatureReadings;

    public final ScheduledExecutorService scheduler;
    public ScheduledFuture memorySampler;
    public final BatteryStateReceiver batteryStateReceiver;
    public final OrientationEventListener orientationEventListener;

    /**
     * Static and shared. startMonitoring resets it to 0, so events recorded during that call are
     * stamped 0.
     */
    public static float elapsedSeconds = 0;
    public float sessionOffset;
    public float startTime;

    public static boolean monitoring = false;

    //region<Constructor>=========================================================================================
    public DeviceStateMonitor(Activity activity){
        this.activity = activity;

        thermalStates = new ArrayList<>();
        powerSaveStates = new ArrayList<>();
        memoryUsages = new ArrayList<>();
        batteryLevels = new ArrayList<>();
        orientations = new ArrayList<>();
        focusChanges = new ArrayList<>();
        temperatureReadings = new ArrayList<>();

        // Memory samples are read on this executor's single thread and appended on the main
        // thread, where every series is cleared and read.
        scheduler = Executors.newSingleThreadScheduledExecutor();

        // addThermalStatusListener exists only from API 29. On older devices the thermal state is
        // read once in startMonitoring.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            registerThermalListener();

        // Setup BatteryStateReceiver
        PowerStateListener powerStateListener = new PowerStateListener(this);
        // One receiver handles both battery changes and power-save mode changes, passing them on
        // through the PowerStateListener.
        batteryStateReceiver = new BatteryStateReceiver(powerStateListener);
        activity.registerReceiver(batteryStateReceiver, new IntentFilter(){{
            addAction(Intent.ACTION_BATTERY_CHANGED);
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        }});

        orientationEventListener = new OrientationChangeListener(this, activity);
        // Without an orientation sensor, the only orientation entry is the one recorded in
        // startMonitoring.
        if (orientationEventListener.canDetectOrientation())
            orientationEventListener.enable();
    }
    //endregion

    //region<Listeners>===========================================================================================
    // Listener:: Thermal status changed
    // API 29 and above
    public void registerThermalListener() {
        ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).addThermalStatusListener(this::recordThermalState);
    }

    // Called when the activity is destroyed: lets go of the orientation listener, the receiver and
    // the sampler's thread.
    public void release() {
        orientationEventListener.disable();
        activity.unregisterReceiver(batteryStateReceiver);
        scheduler.shutdownNow();
    }
    //endregion

    //region<Recorders>===========================================================================================
    // Recorder:: Battery level
    // Check if the new battery level is the same as the last level. If the battery level is the same, then
    //  no need to store again.
    public void recordBatteryLevel(float batteryLevel){
        // A repeated level is not stored. The stored level is a boxed Float, so the cast back to
        // float holds.
        if(!batteryLevels.isEmpty() && batteryLevel == (float) batteryLevels.get(batteryLevels.size() - 1).get("level")){
            return;
        }

        HashMap<String, Object> event = new HashMap<String, Object>(2);
        // The first entry is stamped 0 as an Integer. Later entries hold a Long.
        if(batteryLevels.isEmpty())
            event.put("time", 0);
        else
            event.put("time", (long) (elapsedSeconds));

        event.put("level", batteryLevel);
        batteryLevels.add(event);
    }

    // Recorder:: Orientation event
    // Check if the orientation is the same as the last event. If the last orientation is the same,
    //  then no need to store again.
    public void recordOrientation(int value){

        // Normalize the orientation value
        String orientation;
        // Degrees are bucketed as follows: 315–359 and 0–44 are Portrait, 45–134 LandscapeRight,
        // 135–224 PortraitUpsideDown, 225–314 LandscapeLeft. Any negative value lands in Portrait.
        if (value >= 315 || value < 45) orientation = "Portrait";
        else if (value < 135)           orientation = "LandscapeRight";
        else if (value < 225)           orientation = "PortraitUpsideDown";
        else                            orientation = "LandscapeLeft";

        // Orientation names come only from the string literals above, so the reference comparisons
        // below match equal names.
        if(!orientations.isEmpty()){
            // Check if the last orientation we saw was equal to this one.
            if(orientations.get(orientations.size() - 1).get("orientation") == orientation) return;

            // Grab the last time that the orientation changed; a missing time counts as now.
            Object time = orientations.get(orientations.size() - 1).get("time");
            // With a missing time the gap is 0, so the replace branch below runs.
            long lastValueTime = time == null ? (long) elapsedSeconds : (long) time;

            // If the last change was within the same second, replace it instead of adding a new event.
            if ((long) elapsedSeconds - lastValueTime < 1) {
                // A quick flip back to the entry before last drops the last entry. For example,
                // Portrait, then LandscapeRight, then Portrait again within the second leaves
                // Portrait as the last entry.
                if (orientations.size() <= 1 || orientations.get(orientations.size() - 2).get("orientation") != orientation) {
                    // The same event object stays in the list; only its fields are rewritten.
                    orientations.get(orientations.size() - 1).remove("orientation");
                    orientations.get(orientations.size() - 1).remove("time");

                    orientations.get(orientations.size() - 1).put("orientation", orientation);
                    orientations.get(orientations.size() - 1).put("time", (long) elapsedSeconds);
                } else {
                    orientations.remove(orientations.size() - 1);
                }

                return;
            }
        }

        HashMap<String, Object> event = new HashMap<String, Object>(2);
        event.put("time", (long) elapsedSeconds);
        event.put("orientation", orientation);
        orientations.add(event);
    }

    // Recorder:: Memory usage
    // Check if the new memory usage is equal to the last memory usage. If it is, then no need to store
    //  again.
    public void recordMemoryUsage(Debug.MemoryInfo value){
        // getTotalPss is in kilobytes, so this gives whole megabytes, truncated. For example,
        // 153600 KB becomes 150.
        int memUsage = (int) (value.getTotalPss() / 1024f);

        // The null check comes before unboxing. Usage is stored as an Integer, so the int cast
        // holds.
        if(!memoryUsages.isEmpty() && memoryUsages.get(memoryUsages.size() - 1).get("usage") != null && (int) memoryUsages.get(memoryUsages.size() - 1).get("usage") == memUsage) return;
        HashMap<String, Object> event = new HashMap<String, Object>(2);
        if(memoryUsages.isEmpty())
            event.put("time", 0);
        else
            event.put("time", (long) elapsedSeconds);

        event.put("usage", memUsage);
        memoryUsages.add(event);
    }

    // Recorder:: Application focus
    public void recordFocusChange(boolean focused){
        // Every call adds an event; repeated focus states are not collapsed.
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("time", (long) (elapsedSeconds));
        event.put("state", focused);
        event.put("reason", focused ? "GainedFocus" : "LostFocus");
        focusChanges.add(event);
    }
    //endregion

    //region<Monitoring>==========================================================================================
    // Start to monitor the device for changes in state while recording is going on.
    public void startMonitoring(){
        // Reset before the initial readings below so they are all stamped 0.
        elapsedSeconds = 0;
        startTime = new Date().getTime();

        monitoring = true;

        temperatureReadings.clear();

        thermalStates.clear();
        memoryUsages.clear();
        powerSaveStates.clear();
        batteryLevels.clear();
        orientations.clear();
        focusChanges.clear();

        // Android 10 and above
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            recordThermalState(((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).getCurrentThermalStatus());

        // Below Android 10: read the CPU temperature from the system files.
        else {
            // Before API 29 the first readable file wins. Its value is in millidegrees: "45000"
            // becomes 45.0, which maps to state 1. The bounds are ≤40 for 0, ≤55 for 1, ≤70 for 2,
            // and 3 above that.
            boolean monitoredCpuTemperature = false;
            String[] locations = new String[]{ "/sys/class/thermal/thermal_zone0/temp", "/sys/class/hwmon/hwmon0/temp1_input" };
            for (String location: locations) {
                try {
                    File file = new File(location);
                    if (file.exists()) {
                        BufferedReader reader = new BufferedReader(new FileReader(file));
                        String line = reader.readLine();
                        reader.close();

                        if (line != null) {
                            float temp = Float.parseFloat(line) / 1000f;

                            // Non-numeric text throws and is swallowed below, so the next location
                            // is tried. The text "NaN" parses to NaN and is skipped.
                            if(!Float.isNaN(temp)){
                                monitoredCpuTemperature = true;
                                if(temp <= 40f)
                                    recordThermalState(0);
                                else if(temp <= 55f)
                                    recordThermalState(1);
                                else if(temp <= 70f)
                                    recordThermalState(2);
                                else
                                    recordThermalState(3);

                                // Setting the flag and breaking here stops the sensor fallback
                                // once any file gave a value.
                                break;
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }

            // If we were unable to read the CPU temperature from the above locations, fall back to the
            //  ambient temperature sensor.
            if(!monitoredCpuTemperature){
                // Without an ambient temperature sensor, -1 is passed on. recordThermalState
                // ignores it, so no thermal entry exists.
                SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
                if(sensor != null){
                    sensorManager.registerListener(new TemperatureSensorListener(this, sensorManager), sensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
                else{
                    recordThermalState(-1);
                }
            }
        }

        // Record the current battery level
        Intent batteryIntent = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // When no battery intent is available, -1 is stored as the level.
        if(batteryIntent == null)
            recordBatteryLevel(-1);
        else {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Gives a fraction from 0 to 1. For example, level 57 with scale 100 gives 5700 / 100f
            // / 100 = 0.57.
            float batteryPct = level * 100 / (float) scale / 100;

            recordBatteryLevel(batteryPct);
        }

        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        boolean powerSaveModeEnabled = powerManager.isPowerSaveMode();

        HashMap<String, Object> event = new HashMap<String, Object>();
        // The list was cleared above, so this first entry is always stamped 0.
        if(powerSaveStates.isEmpty())
            event.put("time", 0);
        else
            event.put("time", (long) (elapsedSeconds));
        event.put("state", powerSaveModeEnabled);

        powerSaveStates.add(event);

        // Get current memory usage
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        // This reading is taken right away so memory has an entry at time 0, before the first
        // scheduled sample.
        Debug.getMemoryInfo(memoryInfo);
        recordMemoryUsage(memoryInfo);

        // Check if there is currently an active memorySampler running, and request that it cancel it.
        if(memorySampler != null && !memorySampler.isCancelled())
            memorySampler.cancel(true);

        // Initialize a repeating task to keep track of the memory utilization over time.
        memorySampler = scheduler.scheduleWithFixedDelay(() -> {
            // Get current memory usage
            Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
            // Runs every 5 seconds, counted from the end of the previous run. Any earlier sampler
            // was cancelled above, so only one runs per instance.
            Debug.getMemoryInfo(memInfo);
            activity.runOnUiThread(() -> recordMemoryUsage(memInfo));
        }, 5, 5, TimeUnit.SECONDS);

        // Get the current orientation of the device
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            // Rotation constants become degrees for recordOrientation. ROTATION_90 maps to
            // LandscapeRight, and ROTATION_270 or any other value maps to LandscapeLeft.
            case Surface.ROTATION_0:
                recordOrientation(0);
                break;

            case Surface.ROTATION_90:
                recordOrientation(90);
                break;

            case Surface.ROTATION_180:
                recordOrientation(180);
                break;

            default:
                recordOrientation(270);
                break;
        }

        // Keep only the last sample of each series, restarting it at time 0.
        for(int i = 0; i < sampleSeries.size(); i++){
            // Series with a missing or empty samples list are left untouched.
            if(sampleSeries.get(i).get("samples") == null || ((ArrayList<HashMap<String, Object>>) sampleSeries.get(i).get("samples")).isEmpty()) continue;

            ArrayList<HashMap<String, Object>> samples = (ArrayList<HashMap<String, Object>>) sampleSeries.get(i).get("samples");
            HashMap<String, Object> lastSample = samples.get(samples.size() - 1);
            // The last sample map is changed in place, so its "t" becomes Integer 0 wherever that
            // map is held.
            lastSample.put("t", 0);

            ArrayList<HashMap<String, Object>> lastSampleContainer = new ArrayList<>();
            lastSampleContainer.add(lastSample);
            // A new list replaces the old one; the old list itself is not modified here.
            sampleSeries.get(i).put("samples", lastSampleContainer);
        }
    }

    // Thermal state recorder
    public void recordThermalState(int state){
        HashMap<String, Object> event = new HashMap<String, Object>(2);

        String thermalState;
        // Thermal status values 0–6 map onto four names. Any other value, including -1, returns
        // without recording anything.
        switch (state){
            case 0:
                thermalState = "Nominal";
                break;
            case 1:
                thermalState = "Fair";
                break;
            case 2:
                thermalState = "Serious";
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                thermalState = "Critical";
                break;
            default:
                return;
        }

        event.put("time", (long) elapsedSeconds);
        event.put("state", thermalState);
        thermalStates.add(event);
    }
    //endregion
}

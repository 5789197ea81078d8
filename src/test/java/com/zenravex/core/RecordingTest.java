/*
 * Robolectric tests of the session recorder and its device-state monitor, run against the mock
 * server and game activity of SdkTestBase. A test starts the SDK and then a session, whose reply
 * sets the seconds to record and the chunk length. Advancing the main looper's clock with idle
 * drives the frames and seconds, and the tests read the resulting uploads back in order with take.
 * Some tests write recorder fields such as lostFocusTime and recordingTime directly to reach
 * branches that real time would take minutes to reach. Static state in DeviceStateMonitor is
 * shared across tests, so a test that fills it clears it again.
 */
package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class RecordingTest extends SdkTestBase {

    @Test
    public void sessionRecordsChunksWithTouchesAndDeviceStateThenEnds() throws Exception {
        startSdk();
        startSession("s-6", 5, 2);
        // The touch uses the uptime clock that Robolectric's looper advances, so it lands inside
        // chunk 0 and no later chunk.
        final long now = SystemClock.uptimeMillis();
        game.get().getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));

        // Two seconds equals the chunk time, so this idle closes chunk 0 and triggers its upload.
        idle(2);
        final String first = take("/device/session/upload", 5000);
        assertTrue(first, first.contains("\"chunk\":0") && first.contains("\"seconds\":2")
                && first.contains("\"touches\":[{") && first.contains("\"x\":10") && first.contains("\"y\":20"));
        // Every series must appear as a JSON array in the first chunk, even one that has collected
        // nothing yet.
        for (final String series : new String[]{"thermalStates", "powerSaveStates", "memoryUsages",
                "batteryLevels", "orientations", "focusChanges", "sampleSeries"}) {
            assertTrue(series, first.contains("\"" + series + "\":["));
        }
        // The video part of the upload is named after the session id and the chunk index.
        assertTrue(first, first.contains("filename=\"s-6-0.mp4\""));

        // Seconds 5 in chunks of 2: the last chunk takes the one second left, then the session ends.
        idle(2);
        assertTrue(take("/device/session/upload", 5000).contains("\"chunk\":1"));
        idle(1);
        final String last = take("/device/session/upload", 5000);
        assertTrue(last, last.contains("\"chunk\":2") && last.contains("\"seconds\":1") && last.contains("\"touches\":[]"));
        // By now 2 + 2 + 1 = 5 seconds are recorded, which matches the requested total, so
        // recording and monitoring have both stopped.
        assertFalse(recorder().isRecording);
        assertFalse(DeviceStateMonitor.monitoring);
        assertEquals(5, recorder().recordedSeconds);
    }

    @Test
    public void backgroundStopsRecordingAndResumeRecordsTheSecondsLeft() throws Exception {
        startSdk();
        startSession("s-7", 4, 2);
        idle(1);
        game.pause().stop();
        assertFalse(recorder().isRecording);
        assertTrue(take("/device/session/upload", 5000).contains("\"seconds\":1"));

        // An empty data object is a reply with no error, which allows the recording to resume.
        replies.put("/device/session/resume", "{\"data\":{}}");
        game.restart().resume();
        assertTrue(take("/device/session/resume", 5000).contains("\"session\":\"s-7\""));
        // The resume reply is handled asynchronously, so the test polls instead of asserting at
        // once.
        awaitRecording();
        idle(2);
        final String chunk = take("/device/session/upload", 5000);
        assertTrue(chunk, chunk.contains("\"session\":\"s-7\"") && chunk.contains("\"chunk\":1") && chunk.contains("\"seconds\":2"));
        idle(1);
        assertTrue(take("/device/session/upload", 5000).contains("\"seconds\":1"));
        assertFalse(recorder().isRecording);
    }

    @Test
    public void lifecycleAndResumeRules() throws Exception {
        startSdk();
        startSession("s-8", 60, 15);
        // Another activity of the game in front keeps the recording going while the main one stops.
        final ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).create().start();
        // The recorder follows the most recently started activity by its local class name.
        assertEquals(other.get().getLocalClassName(), recorder().currentActivityName);
        game.pause().stop();
        assertTrue(recorder().isRecording);
        game.restart().resume();
        other.stop();
        // With no activity of the game left in front, the current name is empty.
        assertEquals("", recorder().currentActivityName);

        // An error reply, a failed call: nothing records again.
        for (final String reply : new String[]{"{\"data\":{\"error\":{\"code\":4,\"message\":\"gone\"}}}", "500"}) {
            replies.put("/device/session/resume", reply);
            game.pause().stop();
            assertFalse(recorder().isRecording);
            game.restart().resume();
            assertTrue(take("/device/session/resume", 5000).contains("\"session\":\"s-8\""));
            // The sleep and the idle give the reply thread time to answer and let the main looper
            // run whatever it posted, before the assertion that recording stayed off.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(recorder().isRecording);
            // Recording is restarted directly so that each loop pass, and the cases after the
            // loop, begin with a running recorder.
            recorder().start("device", "s-8", 15);
            recorder().begin();
        }

        // Away longer than ten minutes, or with too little recording time left: no resume.
        game.pause().stop();
        // 601,000 ms is just over ten minutes away, so the resume is skipped.
        recorder().lostFocusTime = System.currentTimeMillis() - 601_000L;
        game.restart().resume();
        recorder().start("device", "s-8", 15);
        recorder().begin();
        // Ten seconds under the maximum is too little time to resume. The null at the end covers
        // both this case and the long absence above.
        recorder().recordingTime = ZenraVex.settings.maxRecordingTime - 10;
        game.pause().stop();
        game.restart().resume();
        assertNull(take("/device/session/resume", 500));

        // The recording time since the SDK started is held under its maximum.
        recorder().start("device", "s-8", 15);
        recorder().begin();
        // One second short of the maximum, so a single idled second reaches the cap and recording
        // stops. A later begin is then refused.
        recorder().recordingTime = ZenraVex.settings.maxRecordingTime - 1;
        idle(1);
        assertFalse(recorder().isRecording);
        recorder().start("device", "s-8", 15);
        recorder().begin();
        assertFalse(recorder().isRecording);
    }

    @Test
    public void logcatDumpAtTheSessionEndKeepsErrorLinesSinceTheStart() throws Exception {
        startSdk();
        final long start = ZenraVex.startTime.getTimeInMillis();
        writeLog(start - 1000, "E Game: before start", start + 10, "I Game: hello", start + 20, "E Game: boom",
                start + 30, "E Game: boom", start + 40, "W Game: careful", start + 50, "E Game: \"again\"");
        // A 1-second session in 1-second chunks ends after a single idled second, and its end
        // sends the dump.
        startSession("s-9", 1, 1);
        idle(1);
        final String dump = take("/device/log", 5000);
        assertTrue(dump, dump.contains("\"name\":\"LogcatDump\"") && dump.contains("\"session\":\"s-9\""));
        assertTrue(dump, dump.contains("E Game: boom\",\"Skipped 1 identical lines!\",\"")
                && dump.contains("E Game: \\\"again\\\""));
        assertFalse(dump, dump.contains("before start") || dump.contains("hello") || dump.contains("careful"));

        // No line passes the level: nothing is sent.
        writeLog(start + 10, "I Game: hello");
        new LogcatDumpTask().run();
        assertNull(take("/device/log", 500));
    }

    @Test
    public void deviceStateRules() throws Exception {
        startSdk();
        final DeviceStateMonitor monitor = recorder().deviceStateMonitor;
        monitor.startMonitoring();

        // Battery and power-save broadcasts while monitoring; a repeated level is kept once.
        for (final int level : new int[]{30, 30, 45}) {
            game.get().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 60));
        }
        game.get().sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Each level is divided by the scale: 30/60 = 0.5 and 45/60 = 0.75. The repeated 30 adds
        // no entry, and index 0 holds the entry made when monitoring started.
        assertEquals(List.of(0.5f, 0.75f), List.of(monitor.batteryLevels.get(1).get("level"), monitor.batteryLevels.get(2).get("level")));
        assertEquals(2, monitor.powerSaveStates.size());
        // With the static flag off, the receiver ignores broadcasts, so the count stays at 3.
        DeviceStateMonitor.monitoring = false;
        game.get().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 6).putExtra(BatteryManager.EXTRA_SCALE, 60));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, monitor.batteryLevels.size());

        // Memory in whole megabytes, a repeat kept once.
        final Debug.MemoryInfo memory = new Debug.MemoryInfo();
        // otherPss is in kilobytes: 153,600 / 1024 = 150 MB. 154,000 / 1024 = 150.39, which is
        // truncated to 150, so the second call is a repeat and is dropped.
        memory.otherPss = 153_600;
        monitor.recordMemoryUsage(memory);
        memory.otherPss = 154_000;
        monitor.recordMemoryUsage(memory);
        assertEquals(2, monitor.memoryUsages.size());
        assertEquals(150, monitor.memoryUsages.get(1).get("usage"));

        // Each sample series restarts from its last sample, at time 0.
        final HashMap<String, Object> series = new HashMap<>();
        series.put("samples", new ArrayList<>(List.of(new HashMap<>(Map.of("t", 3, "v", 1)), new HashMap<>(Map.of("t", 4, "v", 2)))));
        DeviceStateMonitor.sampleSeries.add(series);
        // A new start cuts each series down to its last sample and resets that sample's time to 0.
        // The clear that follows keeps this static list from reaching later tests.
        monitor.startMonitoring();
        DeviceStateMonitor.sampleSeries.clear();
        assertEquals(List.of(Map.of("t", 0, "v", 2)), series.get("samples"));

        // Orientation and thermal bands; the ambient temperature sensor's bands.
        final String[] orientations = {"Portrait", "LandscapeRight", "PortraitUpsideDown", "LandscapeLeft", "Portrait"};
        // 44 degrees is Portrait, and each band starts at its lower edge: 45, 135, 225 and 315.
        // 315 wraps back to Portrait.
        final int[] degrees = {44, 45, 135, 225, 315};
        for (int i = 0; i < degrees.length; i++) {
            monitor.recordOrientation(degrees[i]);
            assertEquals(orientations[i], monitor.orientations.get(monitor.orientations.size() - 1).get("orientation"));
        }
        // A change seconds later is kept; a flip back within the same second drops it.
        DeviceStateMonitor.elapsedSeconds = 5;
        // All changes at second 0 merged into one entry. A change at second 5 adds a second entry.
        monitor.recordOrientation(90);
        assertEquals(2, monitor.orientations.size());
        // Flipping back to Portrait within the same second removes the LandscapeRight entry, so
        // only the original entry at time 0 remains.
        monitor.recordOrientation(0);
        assertEquals(List.of(Map.of("time", 0L, "orientation", "Portrait")), monitor.orientations);
        // The clear removes whatever startMonitoring recorded, so only the readings below are
        // asserted.
        monitor.thermalStates.clear();
        final SensorManager sensors = (SensorManager) game.get().getSystemService(Context.SENSOR_SERVICE);
        for (final float temperature : new float[]{40f, 50f, 60f, 71f, Float.NaN}) {
            new TemperatureSensorListener(monitor, sensors).onSensorChanged(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE)).setValues(new float[]{temperature}).build());
        }
        for (final int state : new int[]{6, 7, -1}) monitor.recordThermalState(state);
        final List<Object> states = new ArrayList<>();
        for (final HashMap<String, Object> event : monitor.thermalStates) states.add(event.get("state"));
        // The five temperature readings plus the three thermal state codes must leave exactly
        // these five entries, in this order.
        assertEquals(List.of("Nominal", "Fair", "Serious", "Critical", "Critical"), states);

        // The activity's end lets go of the receiver and the sampler's thread.
        final int levels = monitor.batteryLevels.size();
        // Destroying the activity must unregister the battery receiver and shut down the sampler's
        // scheduler.
        game.pause().stop().destroy();
        game.get().getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 6).putExtra(BatteryManager.EXTRA_SCALE, 60));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(levels, monitor.batteryLevels.size());
        assertTrue(monitor.scheduler.isShutdown());
    }

    /**
     * Polls for at most 500 × 10 ms = 5 s, idling the main looper each time so that work posted by
     * the reply thread runs.
     */
    private void awaitRecording() throws InterruptedException {
        for (int i = 0; i < 500 && !recorder().isRecording; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(recorder().isRecording);
    }

    // Keeps the device's log, as the logcat stand-in reads it: pairs of time and "priority tag: message".
    private static void writeLog(final Object... timesAndLines) throws Exception {
        // FileWriter without append replaces the whole log on each call. The path comes from the
        // LOGCAT_FILE environment variable.
        try (final FileWriter log = new FileWriter(System.getenv("LOGCAT_FILE"))) {
            for (int i = 0; i < timesAndLines.length; i += 2) {
                // SimpleDateFormat.format accepts a boxed long as epoch milliseconds. The fixed
                // number columns sit between the time and the priority letter.
                log.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(timesAndLines[i])
                        + "  100  101 " + timesAndLines[i + 1] + "\n");
            }
        }
    }
}

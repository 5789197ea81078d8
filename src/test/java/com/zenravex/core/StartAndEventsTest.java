/*
 * Tests SDK start and event delivery. These include the start request and the stored device id,
 * events logged before the start arriving in one batch, and offline events waiting in a backlog.
 * They also cover the session-start event whose reply begins recording, and how replies and their
 * session fields are read. Each test relies on SdkTestBase resetting EventSender's static queues
 * and session before it runs.
 */
package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;

public class StartAndEventsTest extends SdkTestBase {

    @Test
    public void startSendsTheDeviceLoadsStartingEventsAndKeepsTheDeviceId() throws Exception {
        final String start = startSdk();
        // The device id is read back from preferences, and the second startSdk call below must
        // reuse it.
        final String deviceId = SdkHelper.getPreference("AVClearViewDeviceId");
        assertEquals(36, deviceId.length());
        assertTrue(start, start.contains("\"developer\":\"dev\"") && start.contains("\"project\":\"proj\"")
                && start.contains("\"device\":\"" + deviceId + "\"") && start.contains("\"platform\":\"ANDROID\""));
        // The startingEvents list in the start reply becomes the set of event names that open a
        // session.
        assertEquals(List.of("LevelStart"), EventSender.sessionStartNames);
        assertFalse(recorder().isRecording);
        assertEquals(3, ZenraVex.creationStatus);

        // A fresh activity and a second start must send the same stored device id, not a new one.
        game = Robolectric.buildActivity(Activity.class).create();
        assertTrue(startSdk().contains("\"device\":\"" + deviceId + "\""));
    }

    @Test
    public void eventsLoggedBeforeTheStartGoOutAfterItInOneBatch() throws Exception {
        createSdk();
        EventSender.logEvent("Coins", new IVAnalyticsParameter[]{new IVAnalyticsParameter("amount", "5")});
        // The short pause puts the two events apart in time while both are still logged before the
        // start request is answered.
        Thread.sleep(100);
        EventSender.logEvent("Area", new IVAnalyticsParameter[]{
                new IVAnalyticsParameter("name", "\"forest\""), new IVAnalyticsParameter("boss", "true")});
        take("/device/session/start", 5000);

        final JSONObject batch = new JSONObject(take("/device/log/batch", 10000));
        final Map<String, JSONObject> events = new HashMap<>();
        for (int i = 0; i < batch.getJSONArray("batch").length(); i++) {
            final JSONObject event = batch.getJSONArray("batch").getJSONObject(i);
            // The threshold is far above current epoch milliseconds, so timestamps are on a
            // microsecond scale.
            assertTrue(event.getLong("timestamp") > 1_600_000_000_000_000L);
            events.put(event.getString("name"), event.getJSONObject("data"));
        }
        assertEquals(Set.of("Coins", "Area"), events.keySet());
        assertEquals(5, events.get("Coins").getInt("amount"));
        // Parameter values are sent typed: "5" as a number, "true" as a boolean, and the
        // surrounding quotes are stripped from "\"forest\"".
        assertEquals("forest", events.get("Area").getString("name"));
        assertTrue(events.get("Area").getBoolean("boss"));
    }

    @Test
    public void eventsLoggedOfflineWaitInTheBacklogUntilTheNetworkIsBack() throws Exception {
        startSdk();
        final ShadowConnectivityManager network =
                shadowOf((ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE));
        final NetworkInfo online = ((ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null active network counts as offline, so the event goes to the backlog and no batch
        // is sent.
        network.setActiveNetworkInfo(null);
        EventSender.logEvent("Coins", new IVAnalyticsParameter[0]);
        Thread.sleep(2500);
        assertEquals(1, EventSender.backlogEvents.size());
        assertNull(take("/device/log/batch", 100));

        network.setActiveNetworkInfo(online);
        // Restoring the network alone, with no new event, flushes the backlog.
        assertTrue(take("/device/log/batch", 5000).contains("\"name\":\"Coins\""));
        assertTrue(EventSender.backlogEvents.isEmpty());
    }

    @Test
    public void sessionStartEventIsSentAtOnceAndItsReplyStartsRecording() throws Exception {
        startSdk();
        final String event = startSession("s-5", 6, 2);
        assertTrue(event, event.contains("\"name\":\"LevelStart\"") && event.contains("\"data\": {\"level\":3}"));
        assertEquals("s-5", EventSender.sessionId);
        assertEquals("s-5", ZenraVex.getInstance().sessionId);
        // "E" maps to log level 1. The bitrate is given in kilobits and stored as 800 × 1000 bits.
        assertEquals(1, EventSender.logLevel);
        assertEquals(800 * 1000, ZenraVex.recordingConfig.bitrate);
        assertTrue(recorder().isRecording);

        idle(2);
        final String chunk = take("/device/session/upload", 5000);
        assertTrue(chunk, chunk.contains("\"session\":\"s-5\"") && chunk.contains("\"chunk\":0") && chunk.contains("\"seconds\":2"));
    }

    @Test
    public void replyRulesOfTheSessionStart() throws Exception {
        startSdk();
        // A reply without a session, a failed one and a non-success one record nothing.
        replies.put("/device/log", "{\"data\":{\"success\":true,\"errorLogLevel\":\"I\"}}");
        EventSender.logEvent("LevelStart", new IVAnalyticsParameter[0]);
        replies.put("/device/log", "500");
        EventSender.logEvent("LevelStart", new IVAnalyticsParameter[0]);
        replies.put("/device/log", "{\"data\":{\"success\":false,\"session\":{\"id\":\"s-0\"}}}");
        EventSender.logEvent("LevelStart", new IVAnalyticsParameter[0]);
        assertFalse(recorder().isRecording);
        assertNull(EventSender.sessionId);

        // Log levels; a request missing a field keeps what was read before it and records nothing.
        final String[][] levels = {{"\"I\"", "0"}, {"\"E\"", "1"}, {"\"F\"", "2"}, {"\"W\"", "3"}, {"\"\"", "3"}};
        // I, E, F and W map to 0 to 3. An empty level keeps the 3 set by the W before it. These
        // requests have bitrate and framerate but no seconds or chunkTime, so both are stored yet
        // nothing records.
        for (final String[] level : levels) {
            SdkHelper.startSession(new JSONObject("{\"session\":{\"id\":\"s-1\"},\"errorLogLevel\":" + level[0]
                    + ",\"request\":{\"bitrate\":100,\"framerate\":5}}"));
            assertEquals(level[0], Integer.parseInt(level[1]), EventSender.logLevel);
        }
        assertEquals(100 * 1000, ZenraVex.recordingConfig.bitrate);
        assertEquals(5, ZenraVex.recordingConfig.frameRate);
        assertFalse(recorder().isRecording);
    }
}

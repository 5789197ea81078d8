package com.zenravex.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A game's activity and the analytics server, as MockWebServer behind ZenraVex.settings.serverUrl.
 * Each path answers with its entry in replies ("500" for a server error) or plain success.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected final MockWebServer server = new MockWebServer();
    protected final Map<String, String> replies = new ConcurrentHashMap<>();
    protected ActivityController<Activity> game;

    @Before
    public void startServerAndGame() throws Exception {
        EventSender.sessionStartNames.clear();
        EventSender.pendingEvents.clear();
        EventSender.backlogEvents.clear();
        EventSender.sessionId = null;
        SdkHelper.consentEnabled = false;
        replies.put("/device/session/start", "{\"data\":{\"success\":true,\"startingEvents\":[\"LevelStart\"]}}");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(final RecordedRequest request) {
                final String reply = replies.getOrDefault(request.getPath(), "{\"data\":{\"success\":true}}");
                return reply.equals("500") ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(reply);
            }
        });
        server.start();
        ZenraVex.settings.serverUrl = server.url("/").toString();
        game = Robolectric.buildActivity(Activity.class).create();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    // Starts the SDK as a game does from its activity's onCreate.
    protected void createSdk() {
        ZenraVex.create(game.get(), "dev", "proj", "2.0");
        game.start().resume().visible();
    }

    // Starts the SDK and waits until it is created; gives the start request's body.
    protected String startSdk() throws Exception {
        createSdk();
        final String body = take("/device/session/start", 10000);
        while (ZenraVex.creationStatus != 3) Thread.sleep(10);
        return body;
    }

    // Logs a session-start event that the server answers with a session; gives that event's body.
    protected String startSession(final String id, final int seconds, final int chunkTime) throws Exception {
        replies.put("/device/log", "{\"data\":{\"success\":true,\"session\":{\"id\":\"" + id + "\"},\"errorLogLevel\":\"E\","
                + "\"request\":{\"bitrate\":800,\"framerate\":5,\"seconds\":" + seconds + ",\"chunkTime\":" + chunkTime + "}}}");
        EventSender.logEvent("LevelStart", new IVAnalyticsParameter[]{new IVAnalyticsParameter("level", "3")});
        return take("/device/log", 10000);
    }

    // The body of the next request to path within the time, skipping others; null for none.
    protected String take(final String path, final long millis) throws InterruptedException {
        RecordedRequest request;
        while ((request = server.takeRequest(millis, TimeUnit.MILLISECONDS)) != null) {
            if (request.getPath().equals(path)) return request.getBody().readUtf8();
        }
        return null;
    }

    // Moves the main thread's clock, where the recorder's frames and seconds run.
    protected static void idle(final int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected SessionRecorder recorder() {
        return ZenraVex.getInstance().sessionRecorder;
    }
}

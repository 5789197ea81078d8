/*
 * Holds the SDK's global state and starts it up. create, called from the main activity, first
 * stores a device id and country in that activity's preferences, then fills EventSender's
 * identifiers and builds the SessionRecorder. It then queues sendSessionStart on EventSender's
 * scheduler. sendSessionStart posts the device's details to the session-start endpoint. If the
 * reply's data reports success, it hands that data to SdkHelper.startSession. creationStatus is
 * set to 1 as create begins and to 3 once the request has finished, whatever its result.
 */
package com.zenravex.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The SDK's entry point: the game calls create once, from its main activity.
 */
public final class ZenraVex {

    public static final String sdkVersion = "1.0.0";
    // 3 means created; until then EventSender.logEvent backs off.
    public static int creationStatus = 0;
    /**
     * Set to the moment create is called.
     */
    public static Calendar startTime;
    public static final Settings settings = new Settings();
    public static final RecordingConfig recordingConfig = new RecordingConfig();

    /**
     * Stays null until create runs, so getInstance returns null before then.
     */
    private static ZenraVex instance;

    public String sessionId;
    public SessionRecorder sessionRecorder;

    //region<Configuration>=======================================================================================
    public static final class Settings {
        // Seconds that may be recorded in all, across sessions, since the SDK started.
        public int maxRecordingTime = 600;
        // Base (scheme, host, port) that replaces the server's own for every request; null keeps it.
        public String serverUrl;
    }

    // The server's recording request; startSession overwrites these defaults.
    public static final class RecordingConfig {
        /**
         * The defaults are 2,500,000 bit/s at 30 fps, with 60 seconds a session in 15-second
         * chunks, which makes four chunks.
         */
        public int bitrate = 2500 * 1000, frameRate = 30, seconds = 60, chunkTime = 15;
    }
    //endregion

    public static ZenraVex getInstance() {
        return instance;
    }

    //region<Creation>============================================================================================
    // Sets the SDK's parts going, then asks the server, off the main thread, which events start a session.
    public static void create(final Activity activity, final String developerId, final String projectId, final String appVersion) {
        creationStatus = 1;
        startTime = Calendar.getInstance();
        SdkHelper.activity = activity;
        // getPreferences keys its file by the activity's class, so the stored device id is found
        // again only when create gets the same activity class on each run.
        SdkHelper.prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // A value that reads empty is replaced, so both the id and the country are generated once
        // and then reused.
        if (SdkHelper.getPreference("AVClearViewDeviceId").isEmpty())
            SdkHelper.setPreference("AVClearViewDeviceId", UUID.randomUUID().toString());
        if (SdkHelper.getPreference("com.zenravex.core.country").isEmpty())
            SdkHelper.setPreference("com.zenravex.core.country", Locale.getDefault().getCountry());

        EventSender.developerId = developerId;
        EventSender.projectId = projectId;
        EventSender.appVersion = appVersion;
        EventSender.deviceId = SdkHelper.getPreference("AVClearViewDeviceId");

        instance = new ZenraVex();
        instance.sessionRecorder = new SessionRecorder(activity, developerId, projectId);

        // The request uses a blocking execute, so it runs on the scheduler and not on the calling
        // thread.
        EventSender.scheduler.execute(ZenraVex::sendSessionStart);
    }

    private static void sendSessionStart() {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(EventSender.jsonPair("developer", EventSender.developerId));
        sb.append(EventSender.jsonPair("project", EventSender.projectId));
        sb.append(EventSender.jsonPair("device", EventSender.deviceId));
        sb.append(EventSender.jsonPair("platform", "ANDROID"));
        sb.append(EventSender.jsonPair("appVersion", EventSender.appVersion));
        sb.append(EventSender.jsonPair("sdkVersion", sdkVersion));
        // The last field goes without a trailing comma because the object closes right after it.
        sb.append(HttpClients.jsonField("country", SdkHelper.getPreference("com.zenravex.core.country"), false));
        sb.append("}");

        SdkHelper.logDebug("SessionStart. JSON:\n" + sb);

        final RequestBody body = RequestBody.create(sb.toString(), HttpClients.jsonMediaType);
        final Request request = new Request.Builder()
                .url("https://" + EventSender.developerId + "poll.telemetry.example/device/session/start")
                .post(body).build();
        try (final Response r = HttpClients.client.newCall(request).execute()) {
            if (r.isSuccessful()) {
                // A reply with no "data" object or no "success" flag throws a JSONException, which
                // the catch below logs.
                final JSONObject data = new JSONObject(r.body().string()).getJSONObject("data");
                if (data.getBoolean("success")) {
                    SdkHelper.startSession(data);
                }
            } else {
                Log.e("ZenraVex.Core", "SessionStart request failed! Response = " + r);
            }
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("SessionStart request failed! "), "ZenraVex.Core");
        }
        // This is reached after success, an error reply or a caught exception alike, so code
        // waiting on creationStatus is not left hanging by a failed request.
        creationStatus = 3;
    }
    //endregion
}

package com.zenravex.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Static send path for analytics events. Each event either starts a session at once, waits in
 * backlogEvents while offline, or joins pendingEvents for a batch POST five seconds later.
 */
public abstract class EventSender {

    public static final ArrayList<String> sessionStartNames = new ArrayList<>();
    /**
     * Both queues are synchronized lists because logEvent and the scheduler thread use them from
     * different threads.
     */
    public static final List<LogEventRecord> pendingEvents = Collections.synchronizedList(new ArrayList<>());
    public static final List<LogEventRecord> backlogEvents = Collections.synchronizedList(new ArrayList<>());
    // Logcat priority filter for the logcat dump: 0 keeps I and E lines, 1 keeps E lines, higher values drop both
    public static int logLevel = 3;
    public static String projectId;
    public static String developerId;
    public static String appVersion;
    public static String deviceId;
    public static String sessionId;
    /**
     * batchPending stays true from scheduleBatch until sendBatchedEvents clears it, so only one
     * batch timer is armed at a time. retryPending does the same for the flushBacklog chain. Each
     * is read and set under its queue's lock.
     */
    public static boolean batchPending = false;
    public static boolean retryPending = false;
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();


    /**
     * Emits "k":"v", with a trailing comma, so callers must always append another member after it.
     * For example, jsonPair("a", "b") gives "a":"b",. A null v becomes the text null inside
     * quotes.
     */
    public static String jsonPair(String k, String v) {
        return "\"" + k + "\":\"" + v + "\",";
    }

    /**
     * Attempts to send events in the backlog queue
     * Called from logEvent when the network is unavailable; retries every two seconds until it is back
     */
    public static void flushBacklog() {
        if (!SdkHelper.isNetworkAvailable()) {
            // Reschedules itself instead of looping. retryPending stays true meanwhile, so
            // logEvent never arms a second chain.
            scheduler.schedule(EventSender::flushBacklog, 2, TimeUnit.SECONDS);
        } else {
            // Cleared before the send, so an event that arrives offline later arms a fresh retry.
            // Under the backlog's lock, an event logged offline meanwhile is either moved here or
            // sees the cleared flag.
            synchronized (backlogEvents) {
                retryPending = false;
                // Backlogged events keep their original timestamps and go out immediately, not
                // through scheduleBatch.
                pendingEvents.addAll(backlogEvents);
                backlogEvents.clear();
            }
            sendBatchedEvents();
        }
    }

    /**
     * Logs an event to be sent to the server
     *
     * @param eventName   Game event name
     * @param eventParams List of parameters to send at the time of the event
     */
    public static void logEvent(final String eventName,
            final IVAnalyticsParameter[] eventParams) {
        // Milliseconds; the record and payload use times 1000, i.e. microseconds. For example,
        // 1,700,000,000,000 ms becomes 1,700,000,000,000,000.
        final long nowTime = Calendar.getInstance().getTimeInMillis();
        final LogEventRecord ler = new LogEventRecord(eventName, eventParams, nowTime * 1000L);

        // Any status other than 3 repeats this whole call two seconds later. The record built
        // above is dropped, and the retry stamps the later time.
        if (ZenraVex.creationStatus != 3) // Wait until the SDK has finished creating itself
        {
            //back off and wait, on the one scheduler thread
            scheduler.schedule(() -> logEvent(eventName, eventParams), 2, TimeUnit.SECONDS);
            SdkHelper.logDebug("LogEvent[" + eventName
                    + "] -> CreationStatus != Created, backing off for 2 seconds...");
            return;
        }

        //check network state
        if (!SdkHelper.isNetworkAvailable()) {
            synchronized (backlogEvents) {
                backlogEvents.add(ler); // add to backlog
                // Only the first offline event arms a retry; later ones just wait in the backlog.
                if (!retryPending) {
                    retryPending = true;
                    scheduler.schedule(EventSender::flushBacklog, 2, TimeUnit.SECONDS);
                }
            }
            return;
        }

        // A session-start name posts synchronously on the caller's thread, and only while nothing
        // is recording. Otherwise it is batched like any other event.
        if (sessionStartNames.contains(eventName) && !ZenraVex.getInstance().sessionRecorder.isRecording) {
            SdkHelper.logDebug("LogEvent[" + eventName
                    + "] -> SessionStartNames includes this! Attempting to start a session.");

            // Send the event and parse response

            SdkHelper.logDebug("Sending Log Event for Session Start...");

            final StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append(jsonPair("developer", developerId));
            sb.append(jsonPair("project", projectId));
            sb.append(jsonPair("device", deviceId));
            sb.append(jsonPair("name", eventName));
            sb.append("\"canRecord\":true,");
            // Written as a bare number, unlike the quoted jsonPair values.
            sb.append("\"timestamp\":" + nowTime * 1000L + ",");
            sb.append(jsonPair("session", sessionId));
            sb.append(jsonPair("platform", "ANDROID"));
            sb.append(jsonPair("appVersion", appVersion));
            sb.append(jsonPair("sdkVersion", ZenraVex.sdkVersion));
            sb.append(jsonPair("country", SdkHelper.getPreference("com.zenravex.core.country")));

            // Parameter values are written unquoted, so each value's text must already be a JSON
            // literal.
            sb.append("\"data\": {");
            // Commas go only between entries; an empty parameter array gives "data": {}.
            for (int i = 0; i < ler.parameters.length; i++) {
                sb.append("\"" + ler.parameters[i].key + "\":" + ler.parameters[i].value +
                        (i < ler.parameters.length - 1 ? "," : ""));
            }
            // Closes data and then the outer object.
            sb.append("}}");

            SdkHelper.logDebug("LogEvent. JSON:\n" + sb);

            final RequestBody body = RequestBody.create(sb.toString(), HttpClients.jsonMediaType);
            final Request request = new Request.Builder()
                    .url("https://" + developerId + "poll.telemetry.example/device/log")
                    .post(body).build();
            try (final Response r = HttpClients.client.newCall(request).execute()) {
                if (r.isSuccessful()) {
                    SdkHelper.logDebug("LogEvent success!");
                    final JSONObject json = new JSONObject(r.body().string());
                    final JSONObject data = json.getJSONObject("data");
                    // The session starts only when the reply's data.success is true. A missing
                    // field throws JSONException, which is caught below.
                    if (data.getBoolean("success")) {
                        SdkHelper.startSession(data);
                    }
                } else {
                    Log.e("ZenraVex.Core",
                            "LogEvent request failed! Response = " + r);
                }
            } catch (Exception e) {
                // The event is only logged on failure and is not queued again.
                ExceptionLogger.log(e, new StringBuilder("LogEvent request failed! "), "ZenraVex.Core");
            }

        } else {
            SdkHelper.logDebug("LogEvent[" + eventName + "] -> Batching up event...");

            // The list's own lock makes adding and arming one step against sendBatchedEvents.
            synchronized (pendingEvents) {
                pendingEvents.add(ler);

                if (!batchPending) {
                    scheduleBatch();
                }
            }
        }

    }

    /**
     * logcatDump must hold a complete "data": [...] member with no leading comma, because the
     * preceding jsonPair already ends with one. The post is synchronous, and failures are only
     * logged.
     */
    public static void sendLogcatDump(final StringBuilder logcatDump) {
        SdkHelper.logDebug("Sending logcat dump...");

        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(jsonPair("developer", developerId));
        sb.append(jsonPair("project", projectId));
        sb.append(jsonPair("device", deviceId));
        sb.append(jsonPair("session", sessionId));
        sb.append(jsonPair("platform", "ANDROID"));
        sb.append(jsonPair("appVersion", appVersion));
        sb.append(jsonPair("sdkVersion", ZenraVex.sdkVersion));
        sb.append(jsonPair("country", SdkHelper.getPreference("com.zenravex.core.country")));
        sb.append(jsonPair("name", "LogcatDump"));
        sb.append(logcatDump.toString());
        sb.append("}");

        final RequestBody body = RequestBody.create(sb.toString(), HttpClients.jsonMediaType);

        final Request request = new Request.Builder()
                .url("https://" + developerId + "poll.telemetry.example/device/log")
                .post(body)
                .build();
        try (final Response r = HttpClients.client.newCall(request).execute()) {
            if (r.isSuccessful()) {
                SdkHelper.logDebug("SendLogcatDump success!");
            } else {
                Log.e("ZenraVex.Core",
                        "SendLogcatDump request failed! Response = " + r);
            }
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("SendLogcatDump request failed! "), "ZenraVex.Core");
        }

    }

    /**
     * Posts all pending events in one request on the calling thread.
     */
    public static void sendBatchedEvents() {
        SdkHelper.logDebug("Sending batched events...");

        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(jsonPair("developer", developerId));
        sb.append(jsonPair("project", projectId));
        sb.append(jsonPair("device", deviceId));
        sb.append(jsonPair("session", sessionId));
        sb.append(jsonPair("platform", "ANDROID"));
        sb.append(jsonPair("appVersion", appVersion));
        sb.append(jsonPair("sdkVersion", ZenraVex.sdkVersion));
        sb.append(jsonPair("country", SdkHelper.getPreference("com.zenravex.core.country")));
        // Each entry looks like {"name":...,"timestamp":...,"data":{...}}. With no pending events
        // the payload carries "batch": [].
        sb.append("\"batch\": [");

        // Held until the list is cleared, so an event logged meanwhile waits and goes in the next
        // batch instead of being cleared unsent.
        synchronized (pendingEvents) {
            for (int i = 0; i < pendingEvents.size(); i++) {
                if (i > 0) { sb.append(","); }
                final LogEventRecord ler = pendingEvents.get(i);
                sb.append("{");
                sb.append(jsonPair("name", ler.name));
                sb.append("\"timestamp\":" + ler.timestamp + ",");
                sb.append("\"data\": {");

                for (int j = 0; j < ler.parameters.length; j++) {

                    sb.append("\"" + ler.parameters[j].key + "\":" + ler.parameters[j].value +
                            (j < ler.parameters.length - 1 ? "," : ""));

                }

                sb.append("}}");

            }

            sb.append("]}");
            // Both are reset before the upload, so events logged during it start a new batch. A
            // failed upload is not retried, and its events are not kept.
            batchPending = false;
            pendingEvents.clear();
        }

        SdkHelper.logDebug("SendBatchedEvent. JSON:\n" + sb);

        final RequestBody body = RequestBody.create(sb.toString(), HttpClients.jsonMediaType);

        final Request request = new Request.Builder()
                .url("https://" + developerId + "poll.telemetry.example/device/log/batch")
                .post(body)
                .build();
        try (final Response r = HttpClients.client.newCall(request).execute()) {
            if (r.isSuccessful()) {
                SdkHelper.logDebug("SendBatchedEvent success!");
            } else {
                Log.e("ZenraVex.Core",
                        "SendBatchedEvent request failed! Response = " + r);
            }
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("SendBatchedEvent request failed! "), "ZenraVex.Core");
        }
    }

    public static void scheduleBatch() {
        SdkHelper.logDebug("Setting up batch event...");
        // Set before scheduling so concurrent callers see a batch as armed. The catch blocks reset
        // it so the next logEvent can try again.
        batchPending = true;
        try {
            scheduler.schedule(EventSender::sendBatchedEvents, 5, TimeUnit.SECONDS);
        } catch (OutOfMemoryError e) {
            Log.e("ZenraVex.Core",
                    "The device has ran out of memory and IV Metrics is unable to " +
                            "send a batched event!");
            batchPending = false;
        } catch (Exception e) {
            ExceptionLogger.log(e,
                    new StringBuilder("An Exception occurred when setting up a batch event! Message = "),
                    "ZenraVex.Core");
            batchPending = false;
        }
    }
}

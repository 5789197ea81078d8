/*
 * Tracks the activity lifecycle for a SessionRecorder. It copies the main activity's focus and
 * stop state into the recorder's fields, and passes focus changes to its device state monitor when
 * one exists. A count of started activities decides when the app has left the foreground. When
 * that count reaches zero while recording, stopping the main activity stops the recording and
 * stamps lostFocusTime. If the main activity starts again soon enough after that stamp, a resume
 * request for the earlier session is posted asynchronously.
 */
package com.zenravex.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Calendar;

import okhttp3.Request;
import okhttp3.RequestBody;

public final class ActivityLifecycleListener
        implements Application.ActivityLifecycleCallbacks {

    /**
     * The recorder whose public fields this listener reads and writes directly; it is final, so it
     * is fixed at construction.
     */
    public final SessionRecorder session;

    public ActivityLifecycleListener(final SessionRecorder session) {
        this.session = session;
    }

    public final void onActivityCreated(final Activity activity, final Bundle bundle) {
        SdkHelper.logDebug("onActivityCreated: " + activity.getLocalClassName());
    }

    public final void onActivityDestroyed(final Activity activity) {
        SdkHelper.logDebug("onActivityDestroyed: " + activity.getLocalClassName());
        // Only the main activity's destruction releases the monitor; destroying any other activity
        // leaves it untouched.
        if (activity == session.mainActivity && session.deviceStateMonitor != null) {
            session.deviceStateMonitor.release();
        }
    }

    public final void onActivityPaused(final Activity activity) {
        SdkHelper.logDebug("onActivityPaused: " + activity.getLocalClassName());
        if (activity == session.mainActivity) {
            session.hasFocus = false;
            if (session.deviceStateMonitor != null) {
                session.deviceStateMonitor.recordFocusChange(false);
            }
        }
    }

    public final void onActivityResumed(final Activity activity) {
        SdkHelper.logDebug("onActivityResumed: " + activity.getLocalClassName());
        if (activity == session.mainActivity) {
            session.hasFocus = true;
            session.isStopped = false;
            // Reset to empty because the main activity is in front again; onActivityStarted fills
            // it with another activity's local class name.
            session.currentActivityName = "";
            if (session.deviceStateMonitor != null) {
                session.deviceStateMonitor.recordFocusChange(true);
            }
        }

    }

    public final void onActivitySaveInstanceState(final Activity activity, final Bundle bundle) {
        SdkHelper.logDebug("onActivitySaveInstanceState: " + activity.getLocalClassName());
    }

    public final void onActivityStarted(final Activity activity) {
        SdkHelper.logDebug("onActivityStarted: " + activity.getLocalClassName());
        if (activity != session.mainActivity) {
            session.currentActivityName = activity.getLocalClassName();
        } else if (session.lostFocusTime != -1) {
            final long backgrounded = System.currentTimeMillis() - session.lostFocusTime;
            // Resume only if the gap is under 600000 ms and at least 10 units of recording time
            // remain. Example: away 240000 ms with recordingTime 50 and maxRecordingTime 120
            // resumes, since 50 < 110.
            if (backgrounded < 600000L && session.recordingTime < ZenraVex.settings.maxRecordingTime - 10) {

                // Game was backgrounded for less than ten minutes; try to resume
                // the previous session
                final String developerId = session.developerId;
                final String projectId = session.projectId;
                final String deviceId = SdkHelper.getPreference("AVClearViewDeviceId");
                final String sessionId = session.sessionId;
                final long lastLostFocusTime = session.lostFocusTime;

                SdkHelper.logDebug("Attempting to resume session...");
                StringBuilder sb = new StringBuilder();
                sb.append("{");
                sb.append(HttpClients.jsonField("developer", developerId, true));
                sb.append(HttpClients.jsonField("project", projectId, true));
                sb.append(HttpClients.jsonField("device", deviceId, true));
                sb.append(HttpClients.jsonField("session", sessionId, true));
                // deviceTime is milliseconds times 1000 sent as a JSON string, while
                // sessionLostFocusTime stays in plain milliseconds.
                sb.append("\"deviceTime\":\"" +
                        (Calendar.getInstance().getTimeInMillis() * 1000L) + "\",");
                sb.append("\"sessionLostFocusTime\":\"" + lastLostFocusTime + "\"");
                sb.append("}");

                final RequestBody body = RequestBody
                        .create(sb.toString(), HttpClients.jsonMediaType);
                final Request r = new Request.Builder()
                        .url("https://" + developerId
                                + "poll.telemetry.example/device/session/resume").post(body).build();
                // enqueue runs the call on the client's own threads; the result goes to
                // ResumeSessionCallback and this method does not wait for it.
                HttpClients.client.newCall(r).enqueue(new ResumeSessionCallback());
            }

        }
        // Cleared on every start, so a stop stamp is used at most once and a later start does not
        // send the request again.
        session.lostFocusTime = -1;
        // Counts up here and down in onActivityStopped; the balance reaching zero is what marks
        // the app as gone to the background.
        session.startedActivities++;
    }

    public final void onActivityStopped(final Activity activity) {
        SdkHelper.logDebug("onActivityStopped: " + activity.getLocalClassName());
        session.startedActivities--;
        session.lostFocusTime = -1;
        // All three must hold. Example: with two started activities, stopping the main one leaves
        // the count at 1, so recording continues.
        if (session.isRecording && session.startedActivities <= 0 && activity == session.mainActivity) {
            session.isStopped = true;
            if (session.deviceStateMonitor != null) {
                session.deviceStateMonitor.recordFocusChange(false);
            }
            SdkHelper.logDebug("Stopping recording! StopRecordMode >= OnSurfaceDestroyed");
            session.stopRecording(1);
            // Stamped only on this path and after stopRecording returns, so onActivityStarted
            // tries a resume only after a recording stopped here.
            session.lostFocusTime = System.currentTimeMillis();
        }

    }

}

/*
 * Static helpers that share one activity and one lazily created SharedPreferences for the SDK's
 * consent flag, stored strings, network checks and debug logging. startSession takes the server's
 * start-session JSON, collects the starting event names, sets the event log level, reads the
 * recording settings, starts the shared recorder and may then open the consent form. Consent lives
 * as a boolean under "ZenraVexGivenConsent": a stored false blocks recording, while a missing key
 * means the user has not answered yet. The activity field must be set before any call that reads
 * preferences, opens the form or checks the network.
 */
package com.zenravex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SdkHelper {

    /**
     * Supplies the context for preferences, system services and starting the consent form.
     */
    public static Activity activity;
    /**
     * Created on first use from the activity's private preferences by whichever method here needs
     * it first.
     */
    public static SharedPreferences prefs;

    public static String sessionId;

    public static boolean debugLogging = false, consentEnabled = false;

    /**
     * startSession opens the consent form by itself only when this equals AutomaticWhenRequired.
     */
    public static IVConsentFormShowTrigger consentTrigger;

    // Formats an exception's message and stack trace.
    public static String describeException(Exception ex){
        StringBuilder exceptionMessage = new StringBuilder();
        exceptionMessage.append("Message = " + ex.getMessage() + "\n");

        // The separator goes between frames, not after the last one: frames A, B and C give
        // "A,\nB,\nC".
        boolean separateLine = false;
        StringBuilder stackTraceString = new StringBuilder();
        for(StackTraceElement frame: ex.getStackTrace()){
            if(separateLine) stackTraceString.append(",\n");
            else separateLine = true;
            stackTraceString.append(frame.toString());
        }
        exceptionMessage.append(stackTraceString);

        return exceptionMessage.toString();
    }

    //region<StorageManagement>===================================================================================
    // Grab a requested variable from the SharedPreferences
    public static String getPreference(String key){
        if(prefs == null) prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // A missing key returns an empty string rather than null.
        return prefs.getString(key, "");
    }

    // Put the value passed into SharedPreferences
    public static void setPreference(String key, String value){
        if(prefs == null) prefs = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read made right after sees the new value.
        editor.apply();
    }
    //endregion

    public static void startSession(JSONObject data){

        // Gathered information from the remote server may include a list of events that represent the beginning of a session.
        if(data.has("startingEvents")){
            // If reading the array fails partway, the names already added stay in the list.
            try {
                JSONArray events = data.getJSONArray("startingEvents");
                for (int i = 0; i < events.length(); i++)
                    EventSender.sessionStartNames.add(events.getString(i));
            } catch (Exception ignored) { logDebug("LoadSessionData: Could not find the \"startingEvents\" array!"); }
        }

        // Log the device identifier for server-side debugging
        Log.i("ZenraVex.Core", "ZenraVex:: Paste this device's ID [" + SdkHelper.getPreference("AVClearViewDeviceId") + "] into the IV Metrics panel to see details about the request.");

        // Without a "session" object the method ends here, so the log level, recording settings,
        // recorder start and consent form are all skipped.
        if(!data.has("session")){
            logDebug("StartSession success! Do NOT record session.");
            return;
        }
        else
            logDebug("StartSession success! Start recording the session");

        // Check whether the user has already denied consent
        if(consentEnabled){
            if(prefs == null) prefs = activity.getPreferences(Context.MODE_PRIVATE);

            // Only an explicit stored false stops the session; when the key is missing the session
            // goes on and the form may be shown at the end.
            if(prefs.contains("ZenraVexGivenConsent")){
                boolean userDidNotGiveConsent = !prefs.getBoolean("ZenraVexGivenConsent", true);

                if(userDidNotGiveConsent){
                    logDebug("StartSession exiting... Developer has enabled ConsentForm and user has denied consent.");
                    return;
                }
            }
        }

        // Set flags for error log level
        try{
            // "I" maps to 0, "E" to 1 and "F" to 2; an empty, missing or unrecognized value, or
            // any read error, gives 3.
            if(data.has("errorLogLevel")){
                String errorLogLevel = data.getString("errorLogLevel");
                if (errorLogLevel.isEmpty())
                    EventSender.logLevel = 3;
                else if (errorLogLevel.equals("I"))
                    EventSender.logLevel = 0;
                else if (errorLogLevel.equals("E"))
                    EventSender.logLevel = 1;
                else if (errorLogLevel.equals("F"))
                    EventSender.logLevel = 2;
                else
                    EventSender.logLevel = 3;
            }
            else{
                EventSender.logLevel = 3;
            }
        } catch (Exception e){
            // Fall back to the default log level.
            EventSender.logLevel = 3;
        }

        try {
            // Grab the recommended recording configuration
            EventSender.sessionId = ZenraVex.getInstance().sessionId = data.getJSONObject("session").getString("id");
            // The "request" object is optional, but when it is present all four keys must be
            // there, or the JSONException skips the recorder start; bitrate is multiplied by 1000,
            // so 2500 becomes 2500000.
            if(data.has("request")){
                JSONObject requestOptions = data.getJSONObject("request");
                ZenraVex.recordingConfig.bitrate = requestOptions.getInt("bitrate") * 1000;
                ZenraVex.recordingConfig.frameRate = requestOptions.getInt("framerate");
                ZenraVex.recordingConfig.seconds = requestOptions.getInt("seconds");
                ZenraVex.recordingConfig.chunkTime = requestOptions.getInt("chunkTime");
            }

            logDebug("RecorderInstance is null = " + (ZenraVex.getInstance().sessionRecorder == null));
            // The first chunk is the shorter of the total recording time and the chunk time, for
            // example 10 when seconds is 30 and chunkTime is 10.
            ZenraVex.getInstance().sessionRecorder.start(SdkHelper.getPreference("AVClearViewDeviceId"), ZenraVex.getInstance().sessionId, Math.min(ZenraVex.recordingConfig.seconds, ZenraVex.recordingConfig.chunkTime));
            ZenraVex.getInstance().sessionRecorder.begin();

        } catch (JSONException e) { logDebug("StartSession failed. Could not find session info."); }
        // This check runs after the recorder has started, so the form appears while recording is
        // already under way, and only when the user has never answered.
        if(consentEnabled){
            if(prefs == null) prefs = activity.getPreferences(Context.MODE_PRIVATE);

            if(!prefs.contains("ZenraVexGivenConsent")){
                if (consentTrigger == IVConsentFormShowTrigger.AutomaticWhenRequired)
                    showConsentForm();
            }
        }
    }

    //region<Consent>=============================================================================================
    // Store whether the user gave consent
    public static void setConsentGiven(boolean given){
        if(prefs == null) prefs = activity.getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ZenraVexGivenConsent", given);
        editor.apply();
    }

    // Present the consent form
    public static void showConsentForm(){
        // Start the ConsentForm
        Intent intent = new Intent(activity, IVConsentFormActivity.class);
        // The consent activity receives the developer, project, device and session identifiers
        // under these extra keys.
        intent.putExtra("com.zenravex.core.developer", EventSender.developerId);
        intent.putExtra("com.zenravex.core.project", EventSender.projectId);
        intent.putExtra("com.zenravex.core.device", SdkHelper.getPreference("AVClearViewDeviceId"));
        intent.putExtra("com.zenravex.core.session", EventSender.sessionId);
        intent.putExtra("com.zenravex.core.privacyPolicy", sessionId);
        activity.startActivity(intent);
    }
    //endregion

    // Check if the network is available to send events to the backend.
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null){
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            // Only Wi-Fi or cellular transport counts as available; any other transport, such as
            // Ethernet, gives false, as does a missing connectivity service or network.
            if(capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))){
                return true;
            }
        }

        return false;
    }

    // Removes the flag that says the user provided consent.
    public static void clearConsent(){
        // Removing the key puts startSession back in the unanswered state, so an automatic trigger
        // shows the form again on the next session start.
        if(prefs == null) prefs = activity.getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("ZenraVexGivenConsent");
        editor.apply();
    }

    // Logs only when debug logging is enabled
    public static void logDebug(String log){
        // Logs at info level with the SDK's tag, and only when debugLogging is on.
        if(debugLogging) Log.i("ZenraVex.Core", log);
    }
}

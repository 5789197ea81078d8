/*
 * Handles the asynchronous OkHttp reply to a resume-session request by logging every failure and,
 * when the JSON "data" object carries no "error", restarting the shared session recorder for the
 * recording time still left.
 */
package com.zenravex.core;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public final class ResumeSessionCallback implements Callback {

    //region<Callback>============================================================================================
    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("ZenraVex.Core", "ResumeSession failed! Something went wrong contacting the server. " + SdkHelper.describeException(e));
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            if (response.isSuccessful()) {
                // The body must be JSON holding a "data" object; a body without one throws a
                // JSONException, which the catch below logs.
                JSONObject data = new JSONObject(response.body().string()).getJSONObject("data");
                if (data.has("error")) {
                    JSONObject error = data.getJSONObject("error");
                    Log.e("ZenraVex.Core", "ResumeSession failed! Code: " + error.getInt("code") + ". Message: " + error.getString("message"));
                } else {
                    SdkHelper.logDebug("ResumeSession success! Attempting to restart recording...");

                    // The next chunk covers the recording time that is left, capped at the chunk time.
                    SessionRecorder recorderInstance = ZenraVex.getInstance().sessionRecorder;
                    // For example, with 60 configured seconds, 45 already recorded and a chunk
                    // time of 20, 15 seconds remain and the next chunk is 15 seconds; with 10
                    // recorded, 50 remain and the chunk is capped at 20.
                    int remainingSeconds = ZenraVex.recordingConfig.seconds - recorderInstance.recordedSeconds;
                    int newChunkTime = remainingSeconds > ZenraVex.recordingConfig.chunkTime ? ZenraVex.recordingConfig.chunkTime : remainingSeconds;

                    // start is called before begin, and it reuses the recorder's existing session
                    // ID.
                    recorderInstance.start(SdkHelper.getPreference("AVClearViewDeviceId"), recorderInstance.sessionId, newChunkTime);
                    recorderInstance.begin();
                }
            } else{
                Log.e("ZenraVex.Core", "ResumeSession failed! Something went wrong contacting the server. Code: " + response.code() + ". Message: " + response.message());
                response.close();
            }
        } catch (Exception ex) {
            Log.e("ZenraVex.Core", "ResumeSession failed! Something went wrong contacting the server. " + SdkHelper.describeException(ex));
        }
    }
    //endregion
}

/*
 * Captures the main window into MP4 chunks by drawing its decor view onto a MediaRecorder input
 * surface at the configured frame rate, and uploads each chunk as a multipart form with JSON
 * metadata. start prepares a recorder and begin starts it. countSecond then ticks once a second
 * and either ends the session, rolls over to a fresh chunk through start and begin, or keeps
 * ticking. endChunk stops the recorder, cancels the ticks and frames, and queues the upload.
 * Focus, front-activity and surface state arrive through the public fields, which drawFrame checks
 * before each frame.
 */
package com.zenravex.core;

import android.app.Activity;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records the main window in chunks, with the touches and device state of each, and uploads every
 * chunk. All its work runs on the main thread, driven by a main-thread Handler, whichever thread
 * calls start, begin or stopRecording.
 */
public final class SessionRecorder {

    public final Activity mainActivity;
    public final String developerId;
    public final String projectId;
    public final DeviceStateMonitor deviceStateMonitor;
    public String deviceId;
    public String sessionId;
    /**
     * These are volatile so that threads other than the main one, such as the example's wait loop,
     * see the changes the main thread makes.
     */
    public volatile boolean hasFocus = true, isStopped = false, isRecording = false, surfaceAvailable = false;
    // An empty name means the main activity is in front.
    public String currentActivityName = "";
    public long lostFocusTime = -1;
    public int startedActivities = 0;
    // Seconds recorded since the SDK started, and in this session.
    public int recordingTime = 0, recordedSeconds = 0;

    /**
     * drawFrame and countSecond both repeat on this one handler, which lets endChunk cancel every
     * pending callback with a single call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SurfaceView surfaceView;
    /**
     * This is null whenever no chunk is prepared, and begin treats null as "nothing to record".
     */
    private MediaRecorder mediaRecorder;
    private Surface surface;
    private File chunkFile;
    /**
     * chunkNumber counts the chunks of the current session and names both the file and the upload.
     * chunkSeconds is the planned length of the current chunk, and chunkElapsed counts its seconds
     * so far.
     */
    private int chunkNumber = 0, chunkSeconds, chunkElapsed;
    /**
     * This uses the same uptime clock as MotionEvent event times, so touch offsets need no
     * conversion.
     */
    private long chunkStartTime;
    private ArrayList<HashMap<String, Object>> touches = new ArrayList<>();

    //region<Constructor>=========================================================================================
    // Joins the lifecycle listener, the touch wrapper and, for a game's SurfaceView, the surface callback.
    public SessionRecorder(final Activity mainActivity, final String developerId, final String projectId) {
        this.mainActivity = mainActivity;
        this.developerId = developerId;
        this.projectId = projectId;
        deviceStateMonitor = new DeviceStateMonitor(mainActivity);

        // Registered on the application, so the callbacks see every activity of the app, not only
        // the main one.
        mainActivity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleListener(this));
        final Window window = mainActivity.getWindow();
        // The wrapper keeps the window's existing callback, so the activity still gets its events
        // while recordTouch sees them too.
        window.setCallback(new TouchCallbackWrapper(window.getCallback(), this::recordTouch));

        surfaceView = findSurfaceView(window.getDecorView());
        if (surfaceView != null) {
            final Surface mainSurface = surfaceView.getHolder().getSurface();
            // When the window holds a SurfaceView, frames are drawn only while this flag is set.
            // It starts from the surface's validity at construction.
            surfaceAvailable = mainSurface != null && mainSurface.isValid();
            surfaceView.getHolder().addCallback(new SurfaceCallback(this));
        }
    }

    /**
     * Searches the view tree depth-first, in child order, and returns the first SurfaceView it
     * meets, or null if the tree holds none.
     */
    private static SurfaceView findSurfaceView(final View view) {
        if (view instanceof SurfaceView) return (SurfaceView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final SurfaceView found = findSurfaceView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
    //endregion

    //region<Recording>===========================================================================================
    // Prepares the next chunk of chunkSeconds; a new session id starts its count from 0.
    public void start(final String deviceId, final String sessionId, final int chunkSeconds) {
        // runOnUiThread runs the block at once on the main thread and posts it otherwise. So when
        // countSecond calls start and then begin, the two still run in that order.
        mainActivity.runOnUiThread(() -> {
            // A new session id resets the per-session count and the chunk numbering. The same id,
            // as on a return from the background, keeps them, so after chunks 0 and 1 the next
            // file is sessionId-2.mp4.
            if (!sessionId.equals(this.sessionId)) {
                recordedSeconds = 0;
                chunkNumber = 0;
            }
            this.deviceId = deviceId;
            this.sessionId = sessionId;
            this.chunkSeconds = chunkSeconds;
            // The old recorder is dropped first, so that when the limit check returns, begin finds
            // null and records nothing.
            mediaRecorder = null;
            // With the default limit, recordingTime 600 ends the recording here: 600 >= 600.
            if (recordingTime >= ZenraVex.settings.maxRecordingTime) return;

            // The video size comes from the decor view's current size, rounded down to even
            // numbers: 1081 x 2341 becomes 1080 x 2340.
            final View window = mainActivity.getWindow().getDecorView();
            chunkFile = new File(mainActivity.getCacheDir(), sessionId + "-" + chunkNumber + ".mp4");
            final MediaRecorder recorder = new MediaRecorder();
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoEncodingBitRate(ZenraVex.recordingConfig.bitrate);
            recorder.setVideoFrameRate(ZenraVex.recordingConfig.frameRate);
            // Encoders take even sizes only.
            recorder.setVideoSize(window.getWidth() & ~1, window.getHeight() & ~1);
            recorder.setOutputFile(chunkFile.getAbsolutePath());
            // If prepare fails, the recorder is released and mediaRecorder stays null, so the
            // begin that follows does nothing for this chunk.
            try {
                recorder.prepare();
                mediaRecorder = recorder;
            } catch (Exception e) {
                recorder.release();
                ExceptionLogger.log(e, new StringBuilder("Could not prepare the recording! "), "ZenraVex.Core");
            }
        });
    }

    // Starts the prepared chunk; nothing records when it could not be prepared.
    public void begin() {
        mainActivity.runOnUiThread(() -> {
            if (mediaRecorder == null) return;
            isRecording = true;
            deviceStateMonitor.startMonitoring();
            touches = new ArrayList<>();
            chunkElapsed = 0;
            // Touch times in the chunk are measured from this moment.
            chunkStartTime = SystemClock.uptimeMillis();
            mediaRecorder.start();
            surface = mediaRecorder.getSurface();
            // The first frame is drawn at once, and the first second is counted one second later.
            handler.post(this::drawFrame);
            handler.postDelayed(this::countSecond, 1000);
        });
    }

    // reason 1: the app left the foreground; 0: the session's time is used up, so the logcat dump goes out.
    public void stopRecording(final int reason) {
        mainActivity.runOnUiThread(() -> {
            // Without a running chunk there is nothing to end, so a repeated stop has no effect.
            if (!isRecording) return;
            endChunk();
            if (reason == 0) EventSender.scheduler.execute(new LogcatDumpTask());
        });
    }

    private void drawFrame() {
        // A frame is skipped while focus is lost, another activity is in front, or the
        // SurfaceView's surface is invalid. Scheduling carries on either way, so drawing resumes
        // once these conditions clear.
        if (hasFocus && currentActivityName.isEmpty() && (surfaceView == null || surfaceAvailable)) {
            final Canvas canvas = surface.lockCanvas(null);
            mainActivity.getWindow().getDecorView().draw(canvas);
            surface.unlockCanvasAndPost(canvas);
        }
        // Integer division: at 30 fps the delay is 1000 / 30 = 33 ms, which gives about 30.3
        // frames a second.
        handler.postDelayed(this::drawFrame, 1000 / ZenraVex.recordingConfig.frameRate);
    }

    /**
     * Each tick adds one second to four counters and then picks one of three paths. With the
     * defaults of 60 and 15, chunks roll over at 15, 30 and 45 seconds, and at 60 the session
     * stops. The 600-second total is checked in the same test, and whichever limit comes first
     * ends the recording.
     */
    private void countSecond() {
        recordedSeconds++;
        recordingTime++;
        chunkElapsed++;
        DeviceStateMonitor.elapsedSeconds++;
        if (recordedSeconds >= ZenraVex.recordingConfig.seconds || recordingTime >= ZenraVex.settings.maxRecordingTime) {
            stopRecording(0);
        } else if (chunkElapsed >= chunkSeconds) {
            endChunk();
            // The last chunk can be shorter. If seconds were 50, the chunk after 45 would get
            // min(50 - 45, 15) = 5.
            start(deviceId, sessionId, Math.min(ZenraVex.recordingConfig.seconds - recordedSeconds, ZenraVex.recordingConfig.chunkTime));
            begin();
        } else {
            // Only this branch keeps the ticks going. The other two end the chunk, and that clears
            // the handler.
            handler.postDelayed(this::countSecond, 1000);
        }
    }

    private void recordTouch(final MotionEvent event) {
        if (!isRecording) return;
        final HashMap<String, Object> touch = new HashMap<String, Object>(4);
        // For example, an event 1500 ms after the chunk start is stored as 1.5 seconds.
        touch.put("time", (event.getEventTime() - chunkStartTime) / 1000f);
        touch.put("x", event.getX());
        touch.put("y", event.getY());
        // The masked action drops the pointer index, so a down is stored as 0 and an up as 1.
        touch.put("action", event.getActionMasked());
        touches.add(touch);
    }
    //endregion

    //region<Upload>==============================================================================================
    // Stops the chunk's recording and uploads it, off the main thread.
    private void endChunk() {
        // Both flags are cleared first, so recordTouch and the power listener stop adding entries
        // while the chunk is packed.
        isRecording = false;
        DeviceStateMonitor.monitoring = false;
        // This removes the pending drawFrame and countSecond calls, because both were posted to
        // this handler.
        handler.removeCallbacksAndMessages(null);
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop throws when no frame reached the encoder; the chunk still goes out with its data.
            ExceptionLogger.log(e, new StringBuilder("Recording stopped with no video! "), "ZenraVex.Core");
        }
        mediaRecorder.release();
        // The reference is cleared so that begin cannot restart a released recorder until start
        // prepares a new one.
        mediaRecorder = null;

        // A local copy for the callbacks, because the next start replaces chunkFile before this
        // upload finishes.
        final File video = chunkFile;
        final MediaType videoType = MediaType.get("video/mp4");
        try {
            // The chunk takes the current number and then advances it, so a session's first upload
            // is 0. Its seconds are the ticks it actually counted, which can be fewer than
            // chunkSeconds when it is stopped early.
            final JSONObject chunk = new JSONObject()
                    .put("developer", developerId)
                    .put("project", projectId)
                    .put("device", deviceId)
                    .put("session", sessionId)
                    .put("chunk", chunkNumber++)
                    .put("seconds", chunkElapsed)
                    .put("touches", new JSONArray(touches))
                    .put("thermalStates", new JSONArray(deviceStateMonitor.thermalStates))
                    .put("powerSaveStates", new JSONArray(deviceStateMonitor.powerSaveStates))
                    .put("memoryUsages", new JSONArray(deviceStateMonitor.memoryUsages))
                    .put("batteryLevels", new JSONArray(deviceStateMonitor.batteryLevels))
                    .put("orientations", new JSONArray(deviceStateMonitor.orientations))
                    .put("focusChanges", new JSONArray(deviceStateMonitor.focusChanges))
                    .put("sampleSeries", new JSONArray(DeviceStateMonitor.sampleSeries));
            SdkHelper.logDebug("Uploading chunk. JSON:\n" + chunk);

            // If the file does not exist, an empty video part is sent, so the metadata still goes
            // out.
            final RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("chunk", null, RequestBody.create(chunk.toString(), HttpClients.jsonMediaType))
                    .addFormDataPart("video", video.getName(),
                            video.exists() ? RequestBody.create(video, videoType) : RequestBody.create(new byte[0], videoType))
                    .build();
            // When settings.serverUrl is set, HttpClients' interceptor replaces this URL's scheme,
            // host and port and keeps the path.
            final Request request = new Request.Builder()
                    .url("https://" + developerId + "poll.telemetry.example/device/session/upload")
                    .post(body).build();
            // enqueue sends the request on OkHttp's own threads, so the main thread does not wait
            // for the upload.
            HttpClients.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    // The file is deleted on failure as on success, so a chunk that fails is not
                    // sent again.
                    video.delete();
                    ExceptionLogger.log(e, new StringBuilder("Chunk upload failed! "), "ZenraVex.Core");
                }

                @Override
                public void onResponse(final Call call, final Response response) {
                    video.delete();
                    response.close();
                    if (response.isSuccessful()) SdkHelper.logDebug("Chunk upload success!");
                    else Log.e("ZenraVex.Core", "Chunk upload failed! Response = " + response);
                }
            });
        } catch (Exception e) {
            // JSON or body-building errors end up here before any request is made, and in that
            // case the video file stays in the cache directory.
            ExceptionLogger.log(e, new StringBuilder("Could not upload the chunk! "), "ZenraVex.Core");
        }
    }
    //endregion
}

// The example: plays a game's part with the two libraries, under Robolectric, which stands in for
// the device. Run it with example/run, which starts the analytics server stand-in first.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sytera.admob.sdk.AVAdMobInterstitial;
import com.sytera.admob.sdk.AVAdMobRewarded;
import com.sytera.admob.sdk.callbacks.AVFullscreenContentCallback;
import com.zenravex.core.EventSender;
import com.zenravex.core.IVAnalyticsParameter;
import com.zenravex.core.SdkHelper;
import com.zenravex.core.ZenraVex;

import java.io.FileWriter;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The Robolectric runner gives the game an Android environment whose main looper runs posted work,
 * such as frames, second ticks and ad callbacks, when the test idles it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    // The game's main activity.
    public static class GameActivity extends Activity implements AVFullscreenContentCallback {
        /**
         * The wrappers are kept in fields so that the test can call Show on them after setup.
         */
        AVAdMobInterstitial interstitial;
        AVAdMobRewarded rewarded;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            SdkHelper.debugLogging = true;
            // This is set before create because the session-start request already passes through
            // HttpClients' interceptor, which reads serverUrl on each request. If the variable is
            // unset, getenv gives null and the requests keep their own host.
            ZenraVex.settings.serverUrl = System.getenv("TELEMETRY_URL");
            // create builds the SessionRecorder, which hooks this activity's window, so it must
            // run after super.onCreate.
            ZenraVex.create(this, "example", "demo-project", "1.0");

            interstitial = new AVAdMobInterstitial(this, this);
            interstitial.SetData("interstitial-unit");
            interstitial.Create();
            rewarded = new AVAdMobRewarded(this, this);
            rewarded.SetData("rewarded-unit");
            rewarded.Create();
        }

        void play() {
            EventSender.logEvent("Coins", new IVAnalyticsParameter[]{new IVAnalyticsParameter("amount", "25")});
            // The escaped quotes make the value the JSON string forest, while 25 and 1 go in bare
            // as numbers.
            EventSender.logEvent("Area", new IVAnalyticsParameter[]{new IVAnalyticsParameter("name", "\"forest\"")});
            EventSender.logEvent("LevelStart", new IVAnalyticsParameter[]{new IVAnalyticsParameter("level", "1")});
        }

        @Override public void OnAdLoaded() { System.out.println("[game] OnAdLoaded"); }
        @Override public void OnAdFailedToLoad(int code, String message) { System.out.println("[game] OnAdFailedToLoad " + code + " " + message); }
        @Override public void OnAdOpened() { System.out.println("[game] OnAdOpened"); }
        @Override public void OnAdClosed() { System.out.println("[game] OnAdClosed"); }
        @Override public void OnAdFailedToShow(int code, String message) { System.out.println("[game] OnAdFailedToShow " + code + " " + message); }
        @Override public void OnAdImpression() { System.out.println("[game] OnAdImpression"); }
        @Override public void OnAdComplete() { System.out.println("[game] OnAdComplete"); }
        @Override public void OnPaidImpression(int precisionType, long valueMicros, String currencyCode, String adapterClassName, String adUnitId) {
            System.out.println("[game] OnPaidImpression " + valueMicros + " " + currencyCode + " " + adUnitId);
        }
    }

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        ShadowLog.setTimeSupplier(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        // setup() runs onCreate, onStart and onResume, so ZenraVex.create has run by the time it
        // returns.
        final ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        final GameActivity game = controller.get();
        while (ZenraVex.creationStatus != 3) Thread.sleep(50);

        // creationStatus reaches 3 only after sendSessionStart has finished, so the events are
        // logged after the session-start reply has been handled.
        game.play();
        final long now = SystemClock.uptimeMillis();
        // The decor view hands the touch to the window's callback, which is the recorder's
        // wrapper. A down and an up 80 ms apart at (120, 200) are recorded only if a chunk is
        // running.
        game.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 200, 0));
        game.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 120, 200, 0));
        idle(2);

        // To the background and back: recording stops, then resumes for the seconds left.
        controller.pause().stop();
        // The recorder is ready again only once the work posted to the main thread has run, hence
        // the loop that idles the looper.
        controller.restart().resume();
        while (!ZenraVex.getInstance().sessionRecorder.isRecording) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        game.interstitial.Show();
        game.rewarded.Show();
        idle(1);
        // The file holds only the log up to this point, while the ads' callbacks have had one
        // second to run.
        keepLog();
        idle(4);

        // The batch goes out five seconds after the first event; the dump and the last chunk are sent meanwhile.
        Thread.sleep(6000);
        // The real sleep lets the background threads finish, and idling then runs whatever they
        // posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(int seconds) {
        // idleFor moves the looper's clock ahead and runs everything due within it. Two seconds
        // while recording means two countSecond ticks and about 60 frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Android's log so far, in the file that the logcat stand-in reads: threadtime form, with the year.
    private static void keepLog() throws Exception {
        // FileWriter truncates the file, so each call rewrites the whole log gathered so far.
        try (FileWriter log = new FileWriter(System.getenv("LOGCAT_FILE"))) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                for (String line : item.msg.split("\n")) {
                    // item.type is Android's priority, from 2 (verbose) to 7 (assert), and it
                    // indexes the string, so 4 (info) gives I. Each line of a multi-line message
                    // gets its own header.
                    log.write(item.timeString + "  1000  1000 "
                            + "??VDIWEF".charAt(item.type) + " " + item.tag + ": " + line + "\n");
                }
            }
        }
    }
}

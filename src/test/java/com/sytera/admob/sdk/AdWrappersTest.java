/*
 * Drives AVAdMobInterstitial and AVAdMobRewarded against the ad classes on the test classpath
 * under Robolectric, and checks the exact order of callbacks in each scenario. The test class is
 * itself the callback: every event becomes a short string in a list, Take drains that list, and
 * Wait lets real time pass and then runs the main looper's due work. Static switches on RewardedAd
 * and StandInAd select the early-close and late-payment cases, and they are reset after each test.
 */
package com.sytera.admob.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.StandInAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.sytera.admob.sdk.callbacks.AVFullscreenContentCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdWrappersTest implements AVFullscreenContentCallback
{
    /**
     * Synchronized because callbacks can come from the wrappers' timer threads while the test
     * thread reads the list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * JUnit builds a new instance for each test method, so the activity finished in one test does
     * not carry over into another.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void Reset()
    {
        // The switches are static, so without this reset a later test would inherit them.
        RewardedAd.setUserClosesEarly(false);
        StandInAd.setPaidAfterDismissal(false);
    }

    @Test
    public void InterstitialLoadsShowsAndReloadsOneSecondAfterClose() throws Exception
    {
        AVAdMobInterstitial ad = new AVAdMobInterstitial(activity, this);
        ad.SetData("unit-1");
        ad.Create();
        Wait(0);
        assertEquals(List.of("Loaded"), Take());
        assertTrue(ad.IsReady());

        ad.Show();
        Wait(0);
        // Precision 1 and 1,500,000 micros, that is 1.5 USD, for the unit that was shown.
        assertEquals(List.of("Opened", "Impression", "Paid 1 1500000 USD unit-1", "Closed"), Take());
        // 1300 ms leaves a margin over the one-second reload after the close.
        Wait(1300);
        assertEquals(List.of("Loaded"), Take());

        // A show that fails drops the ad and loads the next one a second later.
        activity.finish();
        // With the activity finished, showing fails with code 3.
        ad.Show();
        Wait(0);
        assertEquals(List.of("FailedToShow 3"), Take());
        assertFalse(ad.IsReady());
        Wait(1300);
        assertEquals(List.of("Loaded"), Take());
    }

    @Test
    public void InterstitialNotReadyClosesAndFailedLoadRetriesOnceAfterTenSeconds() throws Exception
    {
        AVAdMobInterstitial ad = new AVAdMobInterstitial(activity, this);
        // Take runs without a Wait here, so showing before any load reports Closed synchronously.
        ad.Show();
        assertEquals(List.of("Closed"), Take());

        ad.SetData("");
        // An empty unit id fails to load with code 1.
        ad.Create();
        Wait(0);
        assertEquals(List.of("FailedToLoad 1"), Take());
        assertFalse(ad.IsReady());

        // While the ten-second retry waits, the reload that a close asks for is dropped.
        ad.SetData("unit-2");
        ad.Create();
        Wait(0);
        ad.Show();
        Wait(0);
        assertEquals(List.of("Loaded", "Opened", "Impression", "Paid 1 1500000 USD unit-2", "Closed"), Take());
        // Nothing at 1.5 s after the close shows that the close's reload was dropped. The Loaded
        // that comes within 11 s in all is the ten-second retry.
        Wait(1500);
        assertEquals(List.of(), Take());
        Wait(9500);
        assertEquals(List.of("Loaded"), Take());
    }

    @Test
    public void RewardedCompletesOnRewardAndReloads() throws Exception
    {
        AVAdMobRewarded ad = new AVAdMobRewarded(activity, this);
        ad.Show();
        // Unlike the interstitial, a rewarded ad shown before it has loaded reports FailedToShow
        // -2.
        assertEquals(List.of("FailedToShow -2"), Take());

        ad.SetData("unit-3");
        ad.Create();
        Wait(0);
        ad.Show();
        Wait(0);
        // Complete comes after Closed, and this rewarded sequence has no Impression.
        assertEquals(List.of("Loaded", "Opened", "Paid 1 1500000 USD unit-3", "Closed", "Complete"), Take());
        assertFalse(ad.IsReady());
        // The rewarded reload arrives within 800 ms.
        Wait(800);
        assertEquals(List.of("Loaded"), Take());

        // A paid event after the dismissal still names the ad that was shown.
        StandInAd.setPaidAfterDismissal(true);
        ad.Show();
        Wait(0);
        // Paid comes last here yet still names unit-3.
        assertEquals(List.of("Opened", "Closed", "Complete", "Paid 1 1500000 USD unit-3"), Take());
    }

    @Test
    public void RewardedClosedEarlyFailsAfterThreeSeconds() throws Exception
    {
        RewardedAd.setUserClosesEarly(true);
        AVAdMobRewarded ad = new AVAdMobRewarded(activity, this);
        ad.SetData("unit-4");
        ad.Create();
        Wait(0);
        ad.Show();
        Wait(0);
        assertEquals(List.of("Loaded", "Opened", "Paid 1 1500000 USD unit-4", "Closed"), Take());
        // After an early close there is no Complete. FailedToShow -1 arrives between 2 s and 3.5 s
        // after the close, and a reload follows within 800 ms.
        Wait(2000);
        assertEquals(List.of(), Take());
        Wait(1500);
        assertEquals(List.of("FailedToShow -1"), Take());
        Wait(800);
        assertEquals(List.of("Loaded"), Take());
    }

    @Test
    public void RewardedAppliesServerSideVerificationUntilPlainSetData() throws Exception
    {
        AVAdMobRewarded ad = new AVAdMobRewarded(activity, this);
        ad.SetDataWithServerSideVerification("unit-5", "player-7", "chest=3");
        ad.Create();
        Wait(0);
        ad.Show();
        Wait(0);
        // The user id and custom data reach the ad that was shown.
        assertEquals("player-7", RewardedAd.lastShownOptions.getUserId());
        assertEquals("chest=3", RewardedAd.lastShownOptions.getCustomData());

        // A plain SetData clears the verification options. The 800 ms wait lets the reload after
        // the first show finish before the second Show.
        ad.SetData("unit-5");
        Wait(800);
        ad.Show();
        Wait(0);
        assertNull(RewardedAd.lastShownOptions);
    }

    // Runs what the main thread has due after the wrappers' real-time reload timers had their time.
    private void Wait(long millis) throws InterruptedException
    {
        // The sleep gives the wrappers' timers real time to fire, and idle then delivers the
        // callbacks they posted to the main thread.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> Take()
    {
        // The list is copied before it is cleared, so each Take returns only the events since the
        // previous one.
        List<String> taken = new ArrayList<>(calls);
        calls.clear();
        return taken;
    }

    @Override public void OnAdLoaded() { calls.add("Loaded"); }
    @Override public void OnAdFailedToLoad(int code, String message) { calls.add("FailedToLoad " + code); }
    @Override public void OnAdOpened() { calls.add("Opened"); }
    @Override public void OnAdClosed() { calls.add("Closed"); }
    @Override public void OnAdFailedToShow(int code, String message) { calls.add("FailedToShow " + code); }
    @Override public void OnAdImpression() { calls.add("Impression"); }
    @Override public void OnAdComplete() { calls.add("Complete"); }
    @Override public void OnPaidImpression(int precisionType, long valueMicros, String currencyCode, String adapterClassName, String adUnitId)
    {
        calls.add("Paid " + precisionType + " " + valueMicros + " " + currencyCode + " " + adUnitId);
    }
}

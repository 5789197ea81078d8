package com.sytera.admob.sdk;

import android.app.Activity;

import com.sytera.admob.sdk.callbacks.AVFullscreenContentCallback;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Wraps one rewarded ad unit. OnAdComplete fires only once the reward is earned. If the ad closes
 * first, a background thread waits up to 3 seconds for the reward before it reports a failure.
 */
public class AVAdMobRewarded
{
    public AVAdMobRewarded(Activity activity, AVFullscreenContentCallback callback)
    {
        currentActivity = activity;
        this.callback = callback;
    }

    public void Create()
    {
        if (AVAdMobManager.verboseLoggingEnabled)
            AVUtils.Log("Rewarded ad Creating...");

        final AdRequest _request = AVAdMobManager.Instance().GetAdRequest().build();

        currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RewardedAd.load(currentActivity, adKey, _request, new RewardedAdLoadCallback()
                {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd)
                    {
                        advert = rewardedAd;

                        if (AVAdMobManager.verboseLoggingEnabled)
                        {
                            AVUtils.Log("Rewarded Ad Loaded");
                            AVUtils.Log("Rewarded Ad ResponseInfo:\n" + advert.getResponseInfo().toString());
                            AVUtils.Log("Rewarded Ad ResponseId = " + advert.getResponseInfo().getResponseId());
                        }

                        SetFullscreenContentCallbacks();

                        callback.OnAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError)
                    {
                        advert = null;

                        AVUtils.LogError("Rewarded ad failed to load. Code: " + loadAdError.getCode() + ". Message: " + loadAdError.getMessage());
                        callback.OnAdFailedToLoad(loadAdError.getCode(), loadAdError.getMessage());

                        // Recreate the ad rewarded using the same settings, after a 10 second delay
                        CreateWithDelay(10000);
                    }
                });
            }
        });
    }

    public boolean IsReady()
    {
        return advert != null;
    }

    public void SetData(String adKey)
    {
        this.adKey = adKey;
        // Plain SetData turns server-side verification off. The other setter turns it on through
        // UpdateServerSideVerification.
        useServerSideVerification = false;
    }

    public void SetDataWithServerSideVerification(String adKey, String verificationUserId, String verificationCustomData)
    {
        this.adKey = adKey;
        // This sets useServerSideVerification to true, and the flag stays on until SetData is
        // called.
        UpdateServerSideVerification(verificationUserId, verificationCustomData);
    }

    public void Show()
    {
        if (!IsReady())
        {
            AVUtils.LogError("Rewarded ad not ready to show!");
            // -2 is this class's own code for a show request with no loaded ad. The timeout path
            // uses -1.
            callback.OnAdFailedToShow(-2, "Rewarded ad not ready to show!");
            return;
        }

        // If the rewarded ad is already waiting 3 seconds for the reward to be granted, cancel that wait action
        if (rewardThread != null)
        {
            // The interrupt is sent while holding the same monitor that the wait thread holds.
            synchronized (this)
            {
                rewardThread.interrupt();
            }
        }

        // The flag is cleared before showing, so a reward from an earlier show cannot complete
        // this one.
        hasEarnedReward = false;

        currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The verification options are applied on every show, using the latest values
                // passed to UpdateServerSideVerification.
                if (useServerSideVerification)
                {
                    if (AVAdMobManager.verboseLoggingEnabled)
                        AVUtils.Log("Setting server side verification. UserId: " + verificationUserId + ". CustomData: " + verificationCustomData);

                    advert.setServerSideVerificationOptions(new ServerSideVerificationOptions.Builder()
                            .setUserId(verificationUserId)
                            .setCustomData(verificationCustomData)
                            .build());
                }

                if (AVAdMobManager.verboseLoggingEnabled)
                    AVUtils.Log("RewardedAd.Show()");

                advert.show(currentActivity, new OnUserEarnedRewardListener()
                {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem)
                    {
                        if (AVAdMobManager.verboseLoggingEnabled)
                            AVUtils.Log("Rewarded ad complete");

                        // The flag is set before notify, so the wait thread sees true once it
                        // wakes.
                        hasEarnedReward = true;

                        // If no wait has started yet, the flag alone is enough, because the
                        // dismissal handler checks it and completes directly.
                        if (rewardThread == null)
                            return;

                        // If the rewarded ad has started wating 3 seconds for the reward, finish
                        // the wait because the reward has now been granted
                        synchronized (AVAdMobRewarded.this)
                        {
                            // This wakes the waiting thread before its 3-second timeout. If
                            // nothing is waiting on the monitor, notify has no effect.
                            AVAdMobRewarded.this.notify();
                        }
                    }
                });
            }
        });
    }

    public void UpdateServerSideVerification(String verificationUserId, String verificationCustomData)
    {
        this.verificationUserId = verificationUserId;
        this.verificationCustomData = verificationCustomData;
        useServerSideVerification = true;
    }

    private void CreateWithDelay(long delay)
    {
        // A new executor once the last one was shut down after scheduling its reload, so no thread
        // outlives the activity.
        if (scheduledDelayService == null || scheduledDelayService.isShutdown())
        {
            if (AVAdMobManager.verboseLoggingEnabled)
                AVUtils.Log("Rewarded module creating new executor to schedule reload");

            scheduledDelayService = Executors.newSingleThreadScheduledExecutor();
        }

        if (scheduledDelayAction != null && !scheduledDelayAction.isDone())
        {
            if (AVAdMobManager.verboseLoggingEnabled)
                AVUtils.Log("Rewarded ad already has a scheduled reload waiting");

            return;
        }

        float secondsDelay = delay / 1000.0f;

        if (AVAdMobManager.verboseLoggingEnabled)
            AVUtils.Log("Rewarded ad reloading in " + secondsDelay + " seconds");

        // Create runs on the executor thread and posts the load to the UI thread itself. The
        // scheduled reload still runs after shutdown.
        scheduledDelayAction = scheduledDelayService.schedule(this::Create, delay, TimeUnit.MILLISECONDS);
        scheduledDelayService.shutdown();
    }

    private void OnAdComplete()
    {
        // The flag is cleared so the same reward cannot trigger a second completion.
        hasEarnedReward = false;

        if (AVAdMobManager.verboseLoggingEnabled)
            AVUtils.Log("Rewarded ad complete!");

        callback.OnAdComplete();
        // Load the next ad half a second after completion.
        CreateWithDelay(500);
    }

    //region Private

    private void SetFullscreenContentCallbacks()
    {
        if (AVAdMobManager.verboseLoggingEnabled)
            AVUtils.Log("Rewarded ad setting fullscreen content callbacks");

        advert.setFullScreenContentCallback(new FullScreenContentCallback()
        {
            @Override
            public void onAdClicked()
            {
                if (AVAdMobManager.verboseLoggingEnabled)
                    AVUtils.Log("Rewaded ad clicked");
            }

            @Override
            public void onAdShowedFullScreenContent()
            {
                if (AVAdMobManager.verboseLoggingEnabled)
                    AVUtils.Log("Rewarded ad opened");

                callback.OnAdOpened();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError)
            {
                AVUtils.LogError("Rewarded ad failed to show. Code: " + adError.getCode() + ". Message: " + adError.getMessage());
                callback.OnAdFailedToShow(adError.getCode(), adError.getMessage());

                // Recreate the ad rewarded using the same settings, after a short wait
                CreateWithDelay(1000);
            }

            @Override
            public void onAdDismissedFullScreenContent()
            {
                // Cleared on dismissal, so IsReady stays false until a reload succeeds. The reload
                // is started from OnAdComplete or from the timeout path.
                advert = null;

                if (AVAdMobManager.verboseLoggingEnabled)
                    AVUtils.Log("Rewarded ad closed");

                callback.OnAdClosed();

                if (hasEarnedReward)
                {
                    if (AVAdMobManager.verboseLoggingEnabled)
                        AVUtils.Log("Rewarded ad already earned reward, no need to wait");

                    // The reward arrived before the dismissal, so there is nothing to wait for.
                    OnAdComplete();
                }
                else
                {
                    if (AVAdMobManager.verboseLoggingEnabled)
                        AVUtils.Log("Rewarded ad not yet earned reward, waiting for 3 seconds...");

                    // If the ad real estate is closed, but the user has not yet been rewarded
                    // we need to wait (for a maximum of 3 seconds) to see if the reward will be granted
                    WaitUntilRewardWithTimeout();
                }
            }

            @Override
            public void onAdImpression()
            {
                if (AVAdMobManager.verboseLoggingEnabled)
                    AVUtils.Log("Rewarded ad recorded impression");
            }
        });

        if (AVAdMobManager.verboseLoggingEnabled)
            AVUtils.Log("Rewarded ad setting onPaidEventListener");

        // The paid event may come after the dismissal cleared advert, or after a reload replaced it,
        // so it reports the ad it was set on.
        final RewardedAd paidAd = advert;
        advert.setOnPaidEventListener(new OnPaidEventListener()
        {
            @Override
            public void onPaidEvent(AdValue adValue)
            {
                callback.OnPaidImpression(
                        adValue.getPrecisionType(),
                        adValue.getValueMicros(),
                        adValue.getCurrencyCode(),
                        paidAd.getResponseInfo().getMediationAdapterClassName(),
                        paidAd.getAdUnitId());
            }
        });
    }

    private void WaitUntilRewardWithTimeout()
    {
        if (AVAdMobManager.verboseLoggingEnabled)
            AVUtils.Log("Rewarded ad WaitUntilRewardeWithTimeout");

        // This is complicated. This method is called from the main thread and we need to wait for
        // the UserEarnedReward listener to signal. See Show().

        // We need to do the wait in a different thread.
        // Trying to do a wait on the main thread causes deadlocks.
        rewardThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Lock shared with the UserEarnedReward listener, which notifies it
                synchronized (AVAdMobRewarded.this)
                {
                    try
                    {
                        // Wait for a maximum of 3 seconds, or until the reward listener notifies.
                        if (AVAdMobManager.verboseLoggingEnabled)
                            AVUtils.Log("Rewarded ad wait 3000 milli");

                        // wait releases the monitor, which lets the reward listener take it and
                        // call notify. It returns on notify, on interrupt, or after 3000 ms.
                        AVAdMobRewarded.this.wait(3000);

                        if (AVAdMobManager.verboseLoggingEnabled)
                            AVUtils.Log("Rewarded ad wait finished");
                    }
                    catch (InterruptedException e)
                    {
                        // If this thread is interrupted, it is because the ad is being shown, for another impression.
                        // The exception is used to terminate the wait task early.
                        AVUtils.Log("Rewarded ad wait with timeout interrupted");
                    }

                    // Checked while still holding the monitor, so this is the same value the
                    // listener wrote before notifying.
                    if (hasEarnedReward)
                    {
                        OnAdComplete();
                    }
                    else
                    {
                        AVUtils.LogError("Rewarded ad timeout waiting for UserEarnedReward!");
                        // Reported as a show failure with code -1. The user closed the ad without
                        // a reward arriving within 3 seconds.
                        callback.OnAdFailedToShow(-1, "Timeout waiting for UserEarnedReward");

                        CreateWithDelay(500);
                    }
                }
            }
        });

        synchronized (this)
        {
            // The start happens under the monitor, so the new thread cannot take it until this
            // block exits.
            rewardThread.start();
        }
    }

    //endregion

    //region Member

    private final AVFullscreenContentCallback callback;
    private final Activity currentActivity;

    private String adKey;
    private RewardedAd advert;
    private ScheduledExecutorService scheduledDelayService;
    private ScheduledFuture<?> scheduledDelayAction;

    /**
     * The most recent wait thread. It is never cleared, so Show may interrupt a thread that has
     * already finished.
     */
    private Thread rewardThread;
    /**
     * Written on the UI thread by the reward listener and by Show, and read by the wait thread.
     */
    private boolean hasEarnedReward = false;

    private boolean useServerSideVerification = false;
    private String verificationUserId;
    private String verificationCustomData;

    //endregion
}

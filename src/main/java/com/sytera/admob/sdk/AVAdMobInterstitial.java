package com.sytera.admob.sdk;

import android.app.Activity;

import com.sytera.admob.sdk.callbacks.AVFullscreenContentCallback;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Wraps one interstitial ad unit. It loads itself again one second after a dismissal or a failed
 * show and ten seconds after a failed load, and it is ready to show only while advert is non-null.
 */
public class AVAdMobInterstitial
{
    //region Public Methods

    public AVAdMobInterstitial(Activity activity, AVFullscreenContentCallback callback)
    {
        currentActivity = activity;
        this.callback = callback;
    }

    public void Create()
    {
        if (AVAdMobManager.verboseLoggingEnabled)
            AVUtils.Log("Interstitial ad Creating...");

        // The request is built on the calling thread, but the load itself is posted to the UI
        // thread.
        final AdRequest _request = AVAdMobManager.Instance().GetAdRequest().build();

        currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // adKey must already be set through SetData, because Create does not check it.
                InterstitialAd.load(currentActivity, adKey, _request, new InterstitialAdLoadCallback()
                {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd)
                    {
                        // advert is stored before the listeners are attached, so IsReady turns
                        // true from this point on.
                        advert = interstitialAd;

                        if (AVAdMobManager.verboseLoggingEnabled)
                        {
                            AVUtils.Log("Interstitial Loaded");
                            AVUtils.Log("Interstitial ResponseInfo:\n" + advert.getResponseInfo().toString());
                            AVUtils.Log("Interstitial ResponseId = " + advert.getResponseInfo().getResponseId());
                        }

                        advert.setOnPaidEventListener(new OnPaidEventListener()
                        {
                            @Override
                            public void onPaidEvent(AdValue value)
                            {
                                // The value is reported in micros. For example, 1500000 micros is
                                // 1.5 units of the currency code. The adapter name and unit id are
                                // those of the ad that was paid for, even once advert is cleared or
                                // replaced.
                                callback.OnPaidImpression(
                                        value.getPrecisionType(),
                                        value.getValueMicros(),
                                        value.getCurrencyCode(),
                                        interstitialAd.getResponseInfo().getMediationAdapterClassName(),
                                        interstitialAd.getAdUnitId());
                            }
                        });

                        SetFullscreenContentCallback();

                        callback.OnAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError)
                    {
                        advert = null;

                        AVUtils.LogError("Interstitial failed to load. Code: " +  loadAdError.getCode() + ". Error: " +  loadAdError.getMessage());
                        callback.OnAdFailedToLoad(loadAdError.getCode(), loadAdError.getMessage());

                        // Retry after 10 seconds. ReCreate drops this retry if another reload is
                        // still pending.
                        ReCreate(10000);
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
    }

    public void Show()
    {
        if (IsReady())
        {
            currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    advert.show(currentActivity);
                }
            });
        }
        else
        {
            if (AVAdMobManager.verboseLoggingEnabled)
                AVUtils.Log("Interstitial not ready to show");

            // A show request with no loaded ad still reports OnAdClosed, so callers waiting on a
            // close event always get one.
            callback.OnAdClosed();
        }
    }

    //endregion

    //region Private

    private void ReCreate(long delay)
    {
        // The executor is created lazily, and again once the last one was shut down after scheduling
        // its reload, so its thread ends with that reload and does not outlive the activity.
        if (scheduledDelayService == null || scheduledDelayService.isShutdown())
        {
            if (AVAdMobManager.verboseLoggingEnabled)
                AVUtils.Log("Interstitial module creating new executor to schedule reload");

            scheduledDelayService = Executors.newSingleThreadScheduledExecutor();
        }

        // Only one reload may be pending. A request that arrives while one waits is dropped, so
        // the first request's delay stands.
        if (scheduledDelayAction != null && !scheduledDelayAction.isDone())
        {
            if (AVAdMobManager.verboseLoggingEnabled)
                AVUtils.Log("Interstitial already has a scheduled reload waiting");

            return;
        }

        // Used only for the log message. For example, 10000 ms logs as 10.0 seconds.
        float secondsDelay = delay / 1000.0f;

        if (AVAdMobManager.verboseLoggingEnabled)
            AVUtils.Log("Interstitial reloading in " + secondsDelay + " seconds");

        // Create runs on the executor thread and posts the load back to the UI thread itself.
        scheduledDelayAction = scheduledDelayService.schedule(this::Create, delay, TimeUnit.MILLISECONDS);
        // The scheduled reload still runs after shutdown.
        scheduledDelayService.shutdown();
    }

    private void SetFullscreenContentCallback()
    {
        advert.setFullScreenContentCallback(new FullScreenContentCallback()
        {
            @Override
            public void onAdShowedFullScreenContent()
            {
                if (AVAdMobManager.verboseLoggingEnabled)
                    AVUtils.Log("Interstitial opening");

                callback.OnAdOpened();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError)
            {
                // The ad that failed is not shown again: it is dropped and the next one loads.
                advert = null;

                AVUtils.LogError("Interstitial failed to show. Code: " + adError.getCode() +  ". Error: " + adError.getMessage());
                callback.OnAdFailedToShow(adError.getCode(), adError.getMessage());

                ReCreate(1000);
            }

            @Override
            public void onAdDismissedFullScreenContent()
            {
                // An ad shows once, so IsReady stays false until the next one loads.
                advert = null;

                if (AVAdMobManager.verboseLoggingEnabled)
                    AVUtils.Log("Interstitial closed");

                callback.OnAdClosed();

                // Load the next ad one second after the current one is dismissed.
                ReCreate(1000);
            }

            @Override
            public void onAdImpression()
            {
                if (AVAdMobManager.verboseLoggingEnabled)
                    AVUtils.Log("Interstitial ad impression event");

                callback.OnAdImpression();
            }
        });
    }

    //endregion

    //region Private Fields

    private final AVFullscreenContentCallback callback;
    private final Activity currentActivity;

    private String adKey;
    private InterstitialAd advert;

    private ScheduledExecutorService scheduledDelayService;
    private ScheduledFuture<?> scheduledDelayAction;

    //endregion
}

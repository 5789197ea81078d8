// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the ad wrappers call.
// The part that the stand-in's interstitial and rewarded ads share; it plays each ad on the main thread.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public abstract class StandInAd
{
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static volatile boolean paidAfterDismissal;

    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo();
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;

    protected StandInAd(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    // An ad for a non-empty unit id, error code 1 for an empty or null one, answered on the main thread.
    protected static void answerLoad(String adUnitId, Runnable loaded, Consumer<LoadAdError> failed)
    {
        mainHandler.post(() ->
        {
            if (adUnitId == null || adUnitId.isEmpty())
                failed.accept(new LoadAdError(1, "Ad unit id is empty"));
            else
                loaded.run();
        });
    }

    // Called by a test only: from then on the paid event comes after the dismissal.
    public static void setPaidAfterDismissal(boolean afterDismissal)
    {
        paidAfterDismissal = afterDismissal;
    }

    // Shown, impression, a paid event, the reward when there is one, then dismissed. A finishing
    // activity can't show the ad: the show fails with code 3.
    protected void play(Activity activity, Runnable reward)
    {
        mainHandler.post(() ->
        {
            if (activity.isFinishing())
            {
                fullScreenContentCallback.onAdFailedToShowFullScreenContent(new AdError(3, "The activity is finishing"));
                return;
            }
            fullScreenContentCallback.onAdShowedFullScreenContent();
            fullScreenContentCallback.onAdImpression();
            if (!paidAfterDismissal)
                onPaidEventListener.onPaidEvent(new AdValue(1, 1500000, "USD"));
            if (reward != null)
                reward.run();
            fullScreenContentCallback.onAdDismissedFullScreenContent();
            if (paidAfterDismissal)
                onPaidEventListener.onPaidEvent(new AdValue(1, 1500000, "USD"));
        });
    }

    public String getAdUnitId()
    {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo()
    {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback)
    {
        this.fullScreenContentCallback = fullScreenContentCallback;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener)
    {
        this.onPaidEventListener = onPaidEventListener;
    }
}

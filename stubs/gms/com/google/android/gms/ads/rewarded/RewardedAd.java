// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the ad wrappers call.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInAd;

public class RewardedAd extends StandInAd
{
    // What the last shown ad was set to verify with (null for nothing), for a test to read.
    public static volatile ServerSideVerificationOptions lastShownOptions;

    private static volatile boolean userClosesEarly;

    private ServerSideVerificationOptions options;

    private RewardedAd(String adUnitId)
    {
        super(adUnitId);
    }

    // Called by a test only: from then on the user closes each ad before the reward is earned.
    public static void setUserClosesEarly(boolean closesEarly)
    {
        userClosesEarly = closesEarly;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback)
    {
        answerLoad(adUnitId, () -> callback.onAdLoaded(new RewardedAd(adUnitId)), callback::onAdFailedToLoad);
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options)
    {
        this.options = options;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener)
    {
        lastShownOptions = options;
        play(activity, userClosesEarly ? null : () -> listener.onUserEarnedReward(new RewardItem() {}));
    }
}

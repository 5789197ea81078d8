// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the ad wrappers call.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback
{
    public void onAdClicked()
    {
    }

    public void onAdShowedFullScreenContent()
    {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError)
    {
    }

    public void onAdDismissedFullScreenContent()
    {
    }

    public void onAdImpression()
    {
    }
}

// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the ad wrappers call.
package com.google.android.gms.ads.rewarded;

public interface RewardItem
{
}

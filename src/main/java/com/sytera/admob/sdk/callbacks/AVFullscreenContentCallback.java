package com.sytera.admob.sdk.callbacks;

/**
 * Implemented by the game and handed to an ad wrapper, which reports each ad event through it.
 */
public interface AVFullscreenContentCallback
{
    void OnAdLoaded();

    void OnAdFailedToLoad(int code, String message);

    void OnAdOpened();

    void OnAdClosed();

    void OnAdFailedToShow(int code, String message);

    void OnAdImpression();

    void OnAdComplete();

    void OnPaidImpression(int precisionType, long valueMicros, String currencyCode, String adapterClassName, String adUnitId);
}

/*
 * Keeps the shared verbose-logging switch and one static instance. Its GetAdRequest returns a
 * fresh AdRequest.Builder on every call, so each caller adds its own options.
 */
package com.sytera.admob.sdk;

import com.google.android.gms.ads.AdRequest;

/**
 * The settings that every ad wrapper shares.
 */
public class AVAdMobManager
{
    public static boolean verboseLoggingEnabled = false;

    private static final AVAdMobManager instance = new AVAdMobManager();

    public static AVAdMobManager Instance()
    {
        return instance;
    }

    public AdRequest.Builder GetAdRequest()
    {
        return new AdRequest.Builder();
    }
}

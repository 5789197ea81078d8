/*
 * Writes info and error messages to Android's log, all under the one AVAdMob tag.
 */
package com.sytera.admob.sdk;

public class AVUtils
{
    private static final String TAG = "AVAdMob";

    public static void Log(String message)
    {
        android.util.Log.i(TAG, message);
    }

    public static void LogError(String message)
    {
        android.util.Log.e(TAG, message);
    }
}

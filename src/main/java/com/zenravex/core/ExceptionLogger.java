package com.zenravex.core;

import android.util.Log;

public final class ExceptionLogger {

    // Logs the message as an error, followed by the exception's message and stack trace.
    public static void log(final Exception e, final StringBuilder message, final String tag) {
        Log.e(tag, message.append(SdkHelper.describeException(e)).toString());
    }
}

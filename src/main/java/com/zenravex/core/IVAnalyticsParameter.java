package com.zenravex.core;

/**
 * One parameter of a game event. The value is JSON literal text: a number, true, or a quoted string.
 */
public final class IVAnalyticsParameter {

    public final String key;
    public final String value;

    public IVAnalyticsParameter(final String key, final String value) {
        this.key = key;
        this.value = value;
    }
}

package com.zenravex.core;

/**
 * An event waiting to be sent; the timestamp is in microseconds.
 */
public final class LogEventRecord {

    public final String name;
    public final IVAnalyticsParameter[] parameters;
    public final long timestamp;

    public LogEventRecord(final String name, final IVAnalyticsParameter[] parameters, final long timestamp) {
        this.name = name;
        this.parameters = parameters;
        this.timestamp = timestamp;
    }
}

// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the ad wrappers call.
package com.google.android.gms.ads;

public class AdValue
{
    private final int precisionType;
    private final long valueMicros;
    private final String currencyCode;

    public AdValue(int precisionType, long valueMicros, String currencyCode)
    {
        this.precisionType = precisionType;
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
    }

    public int getPrecisionType()
    {
        return precisionType;
    }

    public long getValueMicros()
    {
        return valueMicros;
    }

    public String getCurrencyCode()
    {
        return currencyCode;
    }
}

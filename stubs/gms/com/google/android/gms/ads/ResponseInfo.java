// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the ad wrappers call.
package com.google.android.gms.ads;

import java.util.UUID;

public class ResponseInfo
{
    private final String responseId = UUID.randomUUID().toString();

    public String getResponseId()
    {
        return responseId;
    }

    public String getMediationAdapterClassName()
    {
        return "com.google.ads.mediation.standin.StandInAdapter";
    }

    @Override
    public String toString()
    {
        return "{ResponseId: " + responseId + ", Adapter: " + getMediationAdapterClassName() + "}";
    }
}

package com.zenravex.core;

/**
 * When the consent form opens: by itself at a session start with no stored answer, or only when
 * the game calls SdkHelper.showConsentForm.
 */
public enum IVConsentFormShowTrigger {
    AutomaticWhenRequired,
    Manual
}

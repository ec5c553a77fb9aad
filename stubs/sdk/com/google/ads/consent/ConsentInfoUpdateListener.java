package com.google.ads.consent;

/**
 * Stand-in for the consent library's callback (not served).
 */
public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onConsentInfoUpdateFailed(String reason);
}

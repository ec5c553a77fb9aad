package com.google.ads.consent;

/**
 * Stand-in for the consent library's status (not served).
 */
public enum ConsentStatus {
    UNKNOWN, PERSONALIZED, NON_PERSONALIZED
}

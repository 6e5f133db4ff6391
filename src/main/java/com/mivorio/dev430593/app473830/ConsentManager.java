package com.mivorio.dev430593.app473830;

/**
 * The app asks for no consent to personalized ads, so none is ever given and ads are requested
 * non-personalized.
 */
final class ConsentManager {

    static boolean hasPersonalizedAdsConsent() {
        return false;
    }
}

/*
 * Interstitial helper that never loads or shows anything: every boolean hook returns false,
 * release does nothing and the ad type is NONE.
 */
package com.mivorio.dev430593.app473830;

import android.app.Activity;

public final class NullInterstitialA extends InterstitialHelperBase {

    @Override
    protected final boolean loadAd(final Activity activity) {
        return false;
    }

    @Override
    protected final void release() {

    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean show(final Activity activity) {
        return false;
    }

    @Override
    protected final int getAdType() {
        // NONE sets this helper apart from real networks such as ADMOB.
        return AdNetworkType.NONE;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }
}

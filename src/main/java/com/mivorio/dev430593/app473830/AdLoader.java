package com.mivorio.dev430593.app473830;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * The screens' ads: a banner in their ad layout, and an interstitial shown before a screen they
 * open when one is loaded.
 */
final class AdLoader {

    /** The null network until loadInterstitial sets up AdMob. */
    static InterstitialHelperBase interstitial = new NullInterstitialA();
    static BannerHelperBase banner = new NullBannerA();
    /** The last launch; its activity loads the next interstitial when it comes back. */
    private static LaunchRequest lastRequest;

    static void loadBanner(Activity activity, ViewGroup adLayout) {
        banner.show(activity, adLayout, adLayout.getWidth());
    }

    /**
     * Starts loading an interstitial unless one is loaded already (a new load would replace it).
     */
    static void loadInterstitial(Activity activity) {
        if (interstitial.getAdType() == AdNetworkType.NONE) {
            interstitial = new AdMobInterstitial(activity.getString(R.string.admob_interstitial_unit_id));
        }
        if (!interstitial.isLoaded()) {
            interstitial.loadAd(activity);
        }
    }

    /**
     * Shows the loaded interstitial and opens the screen when it closes; with none loaded, or
     * none shown, the screen opens at once.
     */
    static void launch(Activity activity, LaunchRequest request) {
        lastRequest = request;
        if (interstitial.isLoaded() && interstitial.show(activity)) {
            interstitial.pendingRequest = request;
        } else {
            request.start();
        }
    }

    /**
     * A screen is back in view: the one that launched last loads the next interstitial.
     */
    static void onActivityRestart() {
        if (lastRequest != null) {
            loadInterstitial(lastRequest.activity);
        }
    }
}

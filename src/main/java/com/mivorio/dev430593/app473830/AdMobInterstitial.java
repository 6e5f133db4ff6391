/*
 * Wraps one AdMob interstitial ad unit in the InterstitialHelperBase hooks, so callers run loadAd
 * first and then show once isLoaded is true. loadAd builds a request with test devices and, when
 * ConsentManager reports no personalized-ads consent, a non-personalized flag; it then creates a
 * fresh InterstitialAd with a listener. show pauses AudioService audio through static fields of
 * InterstitialHelperBase, and the listener's onAdClosed reads the same fields to resume it. A
 * failed load and a closed ad both set interstitialAd to null, so the next loadAd starts over.
 */
package com.mivorio.dev430593.app473830;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {

    /**
     * Set once by the constructor; the listener also compares it with the pool id string to decide
     * whether to log analytics events.
     */
    String adUnitId;
    /**
     * Null when no ad exists, and after a failed load, a close or release; each loadAd that passes
     * its guard replaces it.
     */
    InterstitialAd interstitialAd;

    public AdMobInterstitial(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Adds each id in list order and returns the same builder; a null builder or an empty list
     * leaves it untouched. deviceIdList must not be null.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> deviceIdList) {
        if (builder != null && !deviceIdList.isEmpty()) {
            for (int i = 0; i < deviceIdList.size(); i++) {
                builder.addTestDevice(deviceIdList.get(i));
            }
        }
        return builder;
    }

    @Override
    public final String getNetworkName() {
        return "admob";
    }

    @Override
    protected final int getAdType() {
        return AdNetworkType.ADMOB;
    }

    @Override
    protected final boolean loadAd(Activity activity) {
        // Skips the request when the activity is null, the network is disabled or an earlier ad is
        // still loading; the method returns true in every case, requested or not.
        if (activity != null && isEnabled() && (interstitialAd == null || !interstitialAd.isLoading())) {
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            // Include common testing devices
            adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

            // Registers a fixed set of device ids as test devices on top of the single one above.
            adRequestBuilder = addTestDevices(adRequestBuilder,
                    Arrays.asList("C39203941AC786B976B85F06ACEB89BE",
                            "5444FE11789FF7333B9F56DB9EC0C446",
                            "390628E1FDFD79E35567637E2603A8EB",
                            "EED192D773A9B7436C3A9A743587FA4D",
                            "622AA3C27ADCC76B9ABFE62D22F8D4EF",
                            "2286CDC2A13EC017EDC99FCD411F0C92",
                            "40B1500D2CDD19C0520EF1919AB29C70",
                            "E43A84FAA5F4D1437B4F711DB66BCD5E",
                            "C59B8D0CED3705D8942A7832FB2A3C28")
            );

            String testDeviceIdList = "";
            if (!testDeviceIdList.isEmpty()) {
                List<String> deviceIdList = new ArrayList<String>();
                if (!testDeviceIdList.isEmpty())
                    deviceIdList = Arrays.asList(testDeviceIdList.split("\\s*,\\s*"));

                adRequestBuilder = addTestDevices(adRequestBuilder, deviceIdList);
            }

            // Request non-personalized ads without consent
            if(!ConsentManager.hasPersonalizedAdsConsent()) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");

                // Keying the bundle by AdMobAdapter.class sends the "npa" extra to the AdMob
                // adapter.
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            final AdRequest adRequest = adRequestBuilder.build();

            // The application context is passed, so the ad object does not hold the activity that
            // was passed in.
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(adUnitId);
            interstitialAd.setAdListener(new AdListener() {

                // Received, Failed and Shown are logged under category "AdMob Interstitial" with a
                // null label, and only when adUnitId differs from the pool id string.
                @Override
                public void onAdLoaded() {
                    // Notify if it's not from our pool
                    if(!"${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
                        FirebaseTracker.logEvent("AdMob Interstitial", "Received", null);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                    // Notify if it's not from our pool
                    if(!"${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
                        FirebaseTracker.logEvent("AdMob Interstitial", "Failed", null);
                    }

                    // Clearing the ad makes isLoaded false and lets the next loadAd pass its
                    // loading check before the base class is notified.
                    interstitialAd = null;
                    onInterstitialFailed();
                }

                @Override
                public void onAdOpened() {
                    // Notify if it's not from our pool
                    if(!"${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
                        FirebaseTracker.logEvent("AdMob Interstitial", "Shown", null);
                    }
                }

                @Override
                public void onAdClosed() {

                    // Dropped first, so the ad that just closed cannot be shown again.
                    interstitialAd = null;

                    // Resume audio that was paused while the interstitial was shown
                    Context context = InterstitialHelperBase.interstitialActivity;
                    // Audio is resumed only if show found a running AudioService; otherwise show
                    // has already reset the shared flags.
                    if (context != null && InterstitialHelperBase.audioServiceExists) {
                        InterstitialHelperBase.unregisterAudioReceiver();
                        // A recorded paused item is restarted with PLAY_IF_PAUSED and then
                        // cleared; with none recorded, the wait for a pause report simply ends.
                        if (InterstitialHelperBase.pausedAudioItem != null) {
                            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY_IF_PAUSED",
                                    null, context, AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUDIO_ITEM",
                                    InterstitialHelperBase.pausedAudioItem);
                            context.startService(intent);
                            InterstitialHelperBase.pausedAudioItem = null;
                        } else {
                            InterstitialHelperBase.waitingForAudioPause = false;
                        }
                    }
                    // Cleared in every branch, so no activity reference outlives the closed ad.
                    InterstitialHelperBase.interstitialActivity = null;

                    onInterstitialClosed();
                }
            });

            interstitialAd.loadAd(adRequest);
        }
        return true;
    }

    @Override
    protected final void release() {
        if (interstitialAd != null)
            interstitialAd = null;
    }

    @Override
    protected final boolean isEnabled() {
        // A missing "admob" entry counts as enabled; only an explicit false disables the network.
        Boolean enabled = AdNetworkSettings.getInstance().networkEnabled.get("admob");
        if (enabled == null) {
            return true;
        } else {
            return enabled;
        }
    }

    @Override
    protected final boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected final boolean show(Activity activity) {
        // Returns false when the network is disabled or no ad has finished loading.
        if (isEnabled()) {
            new StringBuilder("showInterstitial - AdMob unitID").append(adUnitId);

            if (interstitialAd != null && interstitialAd.isLoaded()) {

                // Pause playing audio while the interstitial is displayed
                InterstitialHelperBase.broadcastManager = LocalBroadcastManager.getInstance(activity);
                // Stores the activity in the shared static field, so onAdClosed can later send the
                // resume intent through it.
                InterstitialHelperBase.interstitialActivity = activity;
                InterstitialHelperBase.registerAudioReceiver();
                InterstitialHelperBase.waitingForAudioPause = true;
                // startService returns null when no matching service can be found, which gives
                // this flag its value.
                InterstitialHelperBase.audioServiceExists = activity.startService(new Intent(
                        "com.mivorio.dev430593.app473830.audio.action.PAUSE_IF_PLAYING",
                        null, activity, AudioService.class)) != null;
                new StringBuilder("Audio service exists: ").append(InterstitialHelperBase.audioServiceExists);
                // With no service to send a PAUSED broadcast, the receiver and flags are reset, so
                // onAdClosed skips the resume step.
                if (!InterstitialHelperBase.audioServiceExists) {
                    Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                    InterstitialHelperBase.interstitialActivity = null;
                    InterstitialHelperBase.waitingForAudioPause = false;
                    InterstitialHelperBase.unregisterAudioReceiver();
                }

                // The ad is shown only after the audio pause setup has finished.
                interstitialAd.show();
                return true;
            }
        }
        return false;
    }


}

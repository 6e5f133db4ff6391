package com.mivorio.dev430593.app473830;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * An interstitial ad network. While an interstitial shows, audio that was playing is paused
 * through AudioService; the statics below carry that state until the ad closes.
 */
abstract class InterstitialHelperBase {

    static Activity interstitialActivity;
    static boolean audioServiceExists;
    static boolean waitingForAudioPause;
    /** The item AudioService reported paused for the interstitial, resumed when the ad closes. */
    static AudioItem pausedAudioItem;
    static LocalBroadcastManager broadcastManager;
    private static BroadcastReceiver audioReceiver;

    /** Started when the shown interstitial closes. */
    LaunchRequest pendingRequest;

    /**
     * Listens for AudioService's state broadcast: the pause asked for by show reports the paused
     * item.
     */
    static void registerAudioReceiver() {
        audioReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                if (waitingForAudioPause && AudioService.PlaybackState.Paused.name().equals(state)) {
                    pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
                    waitingForAudioPause = false;
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioReceiver, filter);
    }

    static void unregisterAudioReceiver() {
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
    }

    public String getNetworkName() {
        return "none";
    }

    protected abstract int getAdType();

    protected abstract boolean loadAd(Activity activity);

    protected abstract void release();

    protected abstract boolean isEnabled();

    protected abstract boolean isLoaded();

    protected abstract boolean show(Activity activity);

    protected void onInterstitialFailed() {
        Log.w("InterstitialHelperBase", getNetworkName() + " interstitial failed to load");
    }

    protected void onInterstitialClosed() {
        if (pendingRequest != null) {
            LaunchRequest request = pendingRequest;
            pendingRequest = null;
            request.start();
        }
    }
}

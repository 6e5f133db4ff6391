// Stand-in for Google Mobile Ads' InterstitialAd. loadAd reports
// loaded on the main thread, or failure when no ad unit is set; show opens AdActivity, whose
// dismissal reports the ad closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * loadAd ignores its request and, once posted to the main thread, succeeds whenever an ad unit is
 * set, unlike the real SDK, which fetches an ad; show passes itself to AdActivity through showing.
 */
public final class InterstitialAd {

    static InterstitialAd showing;

    private final Context context;
    private String adUnitId;
    AdListener adListener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (adUnitId == null || adUnitId.isEmpty()) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                } else {
                    loaded = true;
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (loaded) {
            loaded = false;
            showing = this;
            context.startActivity(new Intent(context, AdActivity.class)
                    .putExtra(AdActivity.EXTRA_AD_UNIT_ID, adUnitId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}

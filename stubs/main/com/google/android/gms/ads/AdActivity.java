// Stand-in for Google Mobile Ads' AdActivity: the full-screen
// interstitial. It reports the ad opened when it starts and closed when it is dismissed (Back or a
// tap).
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class AdActivity extends Activity {

    static final String EXTRA_AD_UNIT_ID = "com.google.android.gms.ads.AD_UNIT_ID";

    private InterstitialAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("Test ad " + getIntent().getStringExtra(EXTRA_AD_UNIT_ID) + "\n(tap to close)");
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setContentView(text);
        ad = InterstitialAd.showing;
        InterstitialAd.showing = null;
        if (ad != null) {
            ad.adListener.onAdOpened();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ad != null && isFinishing()) {
            ad.adListener.onAdClosed();
        }
    }
}

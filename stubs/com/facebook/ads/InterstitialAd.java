// A plain stand-in for the interstitial ad service's client, which is not rebuilt here: with no
// ad server behind it, loadAd reports a loaded ad on the main thread, and show reports it shown.
// Each step is logged under the tag "InterstitialAd" with the placement id.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Unlike the SDK, the context is ignored, onError is never called, and show returns void and
 * reports display even if no ad was loaded.
 */
public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.i("InterstitialAd", "load " + placementId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public void show() {
        Log.i("InterstitialAd", "show " + placementId);
        if (listener != null) listener.onInterstitialDisplayed(this);
    }
}

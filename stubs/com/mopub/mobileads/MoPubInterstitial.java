// Stand-in for MoPub's interstitial: load() caches an ad when there is an ad unit id; show() shows a cached ad, which
// the stand-in closes at once. Each step reports to the InterstitialAdListener on the main looper.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready;
    private boolean destroyed;

    /**
     * The activity argument is ignored in this stub, whereas the real MoPub interstitial keeps it
     * and uses it to put the full-screen ad on screen.
     */
    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void load() {
        post(() -> {
            if (destroyed) return;
            if (TextUtils.isEmpty(adUnitId)) {
                if (listener != null) listener.onInterstitialFailed(this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                return;
            }
            ready = true;
            if (listener != null) listener.onInterstitialLoaded(this);
        });
    }

    public boolean show() {
        if (!ready) return false;
        ready = false;
        post(() -> {
            if (listener != null) listener.onInterstitialShown(this);
            if (listener != null) listener.onInterstitialDismissed(this);
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        listener = null;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

// Stand-in for the Google Mobile Ads banner view: a plain view that shows the word "Ad" once an ad is loaded,
// at the ad size's height. As in the SDK, the ad unit id and size must be set before loadAd.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null || adSize == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        setMinHeight((int) (adSize.height * getResources().getDisplayMetrics().density));
        setText("Ad");
    }

    public void destroy() {
        setText(null);
    }
}

/*
 * Stand-in for the ads SDK's AdView (the SDK is not served by any registry here): a plain banner
 * placeholder. loadAd gives it the banner's size and a light grey fill and loads no ad; a
 * placeholder has nothing to pause or resume, and once destroyed it loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        // Without a size, loadAd just returns in this stub, while the SDK's AdView throws
        // IllegalStateException.
        if (destroyed || adSize == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.widthDp * density));
        setMinimumHeight((int) (adSize.heightDp * density));
        setBackgroundColor(Color.LTGRAY);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}

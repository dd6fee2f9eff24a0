/*
 * A plain stand-in for AdView of Google's Mobile Ads SDK (com.google.android.gms.ads), which is not served here.
 * It serves no real ads: an empty view whose load answers onAdLoaded() through the listener on the main thread.
 * Only the members the app calls are here, under their real names.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private AdListener adListener;

    private final Runnable loaded = new Runnable() {
        @Override
        public void run() {
            if (adListener != null)
                adListener.onAdLoaded();
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        handler.post(loaded);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        handler.removeCallbacks(loaded);
    }

}

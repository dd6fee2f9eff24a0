/*
 * A plain stand-in for AdListener of Google's Mobile Ads SDK (com.google.android.gms.ads), which is not served here.
 * It serves no real ads; only the members the app calls are here, under their real names.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

}

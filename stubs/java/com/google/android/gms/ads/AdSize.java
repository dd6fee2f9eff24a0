/*
 * A plain stand-in for AdSize of Google's Mobile Ads SDK (com.google.android.gms.ads), which is not served here.
 * It serves no real ads; only the members the app calls are here, under their real names.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }

}

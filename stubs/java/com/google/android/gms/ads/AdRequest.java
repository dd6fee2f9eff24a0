/*
 * A plain stand-in for AdRequest of Google's Mobile Ads SDK (com.google.android.gms.ads), which is not served here.
 * It serves no real ads; only the members the app calls are here, under their real names.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    private AdRequest() {
    }

    public static final class Builder {

        /** No ads are served, so test devices change nothing. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }

    }

}

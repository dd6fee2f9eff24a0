package app.utils;

import android.os.Build;

import com.google.android.gms.ads.AdRequest;

/**
 * AdMob helpers.
 */
public final class AdsConfig {

    /**
     * Helping with creating {@link AdRequest}, and helping with testing.
     */
    public static final class AdRequestFactory {

        public static final String[] testDeviceIds = {
                "784D1D621525543268065F3009C2741A",
                "1CA34E41D21B5418CF8CB26132818310",
                "95181BC437D82A59D08F250057979F5B",
        };

        /**
         * @return {@code true} if the SDK running on the user's device is supported.
         */
        public static boolean isSdkSupported() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        }

        public static AdRequest buildAdRequest() {
            AdRequest.Builder adRequestBuilder =
                    new AdRequest.Builder()
                            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            for (String testDeviceId : testDeviceIds)
                adRequestBuilder.addTestDevice(testDeviceId);

            return adRequestBuilder.build();
        }

    }

}

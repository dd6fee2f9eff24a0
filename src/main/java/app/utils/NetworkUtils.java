package app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Utilities related to network.
 */
public final class NetworkUtils {

    /**
     * @return {@code true} if any network is on.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // API 23 and later walks Network objects. Older versions use getAllNetworkInfo, which is
        // deprecated from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network[] networks = cm.getAllNetworks();
            // A null list counts as no network at all.
            if (networks == null)
                return false;
            for (Network network : networks) {
                NetworkInfo networkInfo = cm.getNetworkInfo(network);
                // getNetworkInfo can return null for a network, and such entries are skipped. Only
                // a connected network counts. One that is still connecting does not.
                if (networkInfo != null
                        && networkInfo.isAvailable()
                        && networkInfo.isConnected())
                    return true;
            }
        } else {
            NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
            if (networkInfos == null)
                return false;
            for (NetworkInfo networkInfo : networkInfos) {
                if (networkInfo.isAvailable()
                        && networkInfo.isConnected())
                    return true;
            }
        }
        return false;
    }

    /**
     * @return {@code true} if Wi-Fi is enabled. This is just a shorthand for:
     * <pre> {@code (WifiManager)getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()} </pre>.
     */
    public static boolean isWifiEnabled(Context context) {
        return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    /**
     * @return the specified {@code url} {@code HttpURLConnection}
     * @throws IOException
     */
    public static HttpURLConnection openConnection(String url) throws IOException {
        // No connection is made yet. For a URL whose scheme isn't http or https, the cast throws
        // ClassCastException.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are in milliseconds, so 30000 means 30 seconds.
        conn.setConnectTimeout(1000 * 30); //30 seconds
        conn.setReadTimeout(1000 * 30); //30 seconds
        return conn;
    }

    /** Used by {@link #buildQueryBytes(String[], Object[])}. */
    private static final Uri contentUri = Uri.parse("content://");

    /**
     * Builds the query bytes from {@code names} and {@code values}.
     *
     * @param names  parameter names.
     * @param values parameter values.
     * @return an array of query bytes.
     */
    public static byte[] buildQueryBytes(String[] names, Object[] values) {
        // Null or mismatched arrays give an empty body instead of an exception.
        if (names == null
                || values == null
                || names.length != values.length)
            return new byte[]{};
        // The Uri builder is used only for its percent-encoding. For names {"a","q"} and values
        // {1,"x y"} it yields "a=1&q=x%20y".
        Uri.Builder builder = contentUri.buildUpon();
        for (int i = 0; i < names.length; i++)
            builder.appendQueryParameter(names[i], values[i].toString());
        // The encoded query is ASCII only, so the default charset doesn't change the bytes.
        return builder.build().getEncodedQuery().getBytes();
    }


}

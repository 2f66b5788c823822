package org.belrotra.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * Network helpers.
 */
public class Network {

    /**
     * Writes an ICE server URL as WebRTC takes it: trimmed, the scheme in lower case and no "//"
     * after it ("STUN://host:3478" becomes "stun:host:3478").
     */
    public static String normalizeUrl(String url) {
        String trimmed = url.trim();
        int colon = trimmed.indexOf(':');
        // Without a colon the trimmed URL is returned unchanged.
        if (colon < 0) {
            return trimmed;
        }
        String rest = trimmed.substring(colon + 1);
        return trimmed.substring(0, colon).toLowerCase(Locale.US) + ":"
                + (rest.startsWith("//") ? rest.substring(2) : rest);
    }

    /**
     * @return Whether the device has a connected network.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo gives null with no active network, which counts as not connected.
        return network != null && network.isConnected();
    }
}

/*
 * Chooses which server the player's page is built from, and that server's addresses, with
 * SharedPreferences taking precedence over the string resources. Every getter goes through get.
 * get reads the preference key only when a server name is stored. When no name is stored, or the
 * key is absent, it returns the matching resource string.
 */
package com.galvotra.vrkit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The server that the player's page comes from: the default one, whose name and addresses are
 * string resources, or another that the kit's SharedPreferences name with its addresses.
 */
public final class ServerSelectionHelper {
    static final String PREFERENCES = "com.galvotra.vrkit";
    static final String SERVER_NAME = "server_name";
    static final String CONTENT_URL = "content_url";
    static final String SCRIPT_URL = "script_url";
    static final String AD_HOST = "ad_host";

    private ServerSelectionHelper() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    // Another server's missing address falls back to the default server's.
    private static String get(Context context, String key, int defaultID) {
        // Example: with server_name stored but no script_url, getScriptUrl returns
        // R.string.server_script_url; with no server_name, any stored addresses are ignored.
        String value = isDefaultServer(context) ? null : preferences(context).getString(key, null);
        return value != null ? value : context.getString(defaultID);
    }

    /**
     * Only the presence of the server_name key decides this; its value is not read.
     */
    public static boolean isDefaultServer(Context context) {
        return !preferences(context).contains(SERVER_NAME);
    }

    public static String getServerName(Context context) {
        return get(context, SERVER_NAME, R.string.server_name);
    }

    public static String getContentUrl(Context context) {
        return get(context, CONTENT_URL, R.string.server_content_url);
    }

    public static String getScriptUrl(Context context) {
        return get(context, SCRIPT_URL, R.string.server_script_url);
    }

    public static String getAdHost(Context context) {
        return get(context, AD_HOST, R.string.server_ad_host);
    }
}

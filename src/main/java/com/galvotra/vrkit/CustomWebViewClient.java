/*
 * Sends every navigation the player's WebView reports here out to whichever app handles the URL,
 * so the WebView never follows such a link itself.
 */
package com.galvotra.vrkit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the player's own page in the WebView; a link that the user follows out of it, such as a
 * clicked ad or content link, opens through the activity instead.
 */
class CustomWebViewClient extends WebViewClient {
    private Activity activity;

    CustomWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells the WebView not to load the URL itself.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }
}

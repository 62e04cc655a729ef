package com.galvotra.vrkit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Plays the page's part: no script runs here, so a test reads what the fragment sent it. */
final class Page {
    private Page() {
    }

    /** Runs the main looper's tasks one at a time and returns each script that the WebView got. */
    static List<String> sent(WebView webView) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowWebView shadow = shadowOf(webView);
        List<String> scripts = new ArrayList<>();
        String last = shadow.getLastEvaluatedJavascript();
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = shadow.getLastEvaluatedJavascript();
            if (script != last) {
                scripts.add(last = script);
            }
        }
        return scripts;
    }

    static String message(String type, String data) {
        return "GalvoTra.api.sendMessage('" + type + "', " + data + ", document.getElementsByTagName('iframe')[0], true)";
    }
}

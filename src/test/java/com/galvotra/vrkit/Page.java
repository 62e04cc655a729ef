/*
 * Plays the page's part. The helpers watch what the fragments evaluate on each WebView by stepping
 * the main looper one task at a time and polling the shadow's last evaluated script. They also
 * build the exact sendMessage strings that tests expect. sent and sentTo consume the pending
 * tasks, so one drain must cover every WebView a test wants to read.
 */
package com.galvotra.vrkit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Plays the page's part: no script runs here, so a test reads what the fragment sent it. */
final class Page {
    private Page() {
    }

    static List<String> sent(WebView webView) {
        // For a single WebView, returns the first and only list.
        return sentTo(webView).get(0);
    }

    /** Runs the main looper's tasks one at a time and returns the scripts that each WebView got. */
    static List<List<String>> sentTo(WebView... webViews) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<List<String>> scripts = new ArrayList<>();
        String[] last = new String[webViews.length];
        for (int i = 0; i < webViews.length; i++) {
            scripts.add(new ArrayList<>());
            last[i] = shadowOf(webViews[i]).getLastEvaluatedJavascript();
        }
        while (!looper.isIdle()) {
            looper.runOneTask();
            for (int i = 0; i < webViews.length; i++) {
                String script = shadowOf(webViews[i]).getLastEvaluatedJavascript();
                // The shadow keeps only the last script, so the check runs after every single
                // task; two scripts evaluated within one task would show up as one.
                if (script != last[i]) {
                    scripts.get(i).add(last[i] = script);
                }
            }
        }
        return scripts;
    }

    /** The sendMessage calls for a type, then its data, then the next type, and so on. */
    static List<String> messages(String... typeThenData) {
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < typeThenData.length; i += 2) {
            // For example, messages("play", "null") gives GalvoTra.api.sendMessage('play', null,
            // document.getElementsByTagName('iframe')[0], true). Data is spliced in raw, so string
            // data carries its own quotes, as "\"on\"" does. An odd argument count throws on the
            // last type.
            messages.add("GalvoTra.api.sendMessage('" + typeThenData[i] + "', " + typeThenData[i + 1] + ", document.getElementsByTagName('iframe')[0], true)");
        }
        return messages;
    }
}

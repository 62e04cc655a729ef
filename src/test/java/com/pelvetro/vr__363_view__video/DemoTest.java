/*
 * Runs the demo activity in Robolectric and checks three things: the embedded support player loads
 * content 24, the player container resizes on expanded and collapsed events, and an interstitial
 * is loaded on create and shown after the main looper runs. The interstitial is observed through
 * its log tag. The first test also prints the view tree and the loaded page for a reader.
 */
package com.pelvetro.vr__363_view__video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvotra.vrkit.VRPlayerSupportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DemoTest {

    /** The README's start command runs this: it prints what the demo's screen shows. */
    @Test
    public void startsShowingThePlayerWithContent24() {
        demo activity = Robolectric.buildActivity(demo.class).setup().get();
        // Lets posted startup work run before the WebView is read.
        shadowOf(Looper.getMainLooper()).idle();

        VRPlayerSupportFragment player = (VRPlayerSupportFragment) activity.getSupportFragmentManager().findFragmentById(R.id.vrplayer_fragment);
        assertNotNull(player);
        WebView webView = player.getView().findViewById(R.id.webView);
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;

        StringBuilder screen = new StringBuilder();
        // Starts from the content root, so the tree holds the app's own views and not the window
        // decor.
        describe(activity.findViewById(android.R.id.content), "", screen);
        System.out.println("The demo's screen:\n" + screen + "The page its player loaded:\n" + page);

        assertTrue(page, page.contains("id=\"ado-24\""));
        assertTrue(page, page.contains("https://content.example.com/vr/24"));
        assertTrue(page, page.contains("<script src=\"https://player.example.com/galvotra.js\""));
    }

    @Test
    public void resizesThePlayerToFullHeightWhenExpandedAnd300dpWhenCollapsed() {
        // No idle before the events. Each receiveMessage is followed by an idle because the resize
        // runs as a task on the main looper.
        demo activity = Robolectric.buildActivity(demo.class).setup().get();
        VRPlayerSupportFragment player = (VRPlayerSupportFragment) activity.getSupportFragmentManager().findFragmentById(R.id.vrplayer_fragment);
        View container = activity.findViewById(R.id.vrplayer_container);

        player.receiveMessage("expanded", "null");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().height);
        // Expanded means the container is as tall as its parent.
        assertEquals(((View) container.getParent()).getHeight(), container.getHeight());

        player.receiveMessage("collapsed", "null");
        shadowOf(Looper.getMainLooper()).idle();
        // 300 dp in pixels: 300 px at density 1.0, 600 px at density 2.0.
        assertEquals(Math.round(300 * activity.getResources().getDisplayMetrics().density), container.getHeight());
    }

    @Test
    public void requestsTheInterstitialOnStartAndShowsItOnceLoaded() {
        // Only create runs, so the load log is checked before any posted work; show appears only
        // after idling.
        demo activity = Robolectric.buildActivity(demo.class).create().get();
        // The placement id comes from a string resource, and both log lines carry it.
        String placement = activity.getString(R.string.fb_intrestial);
        assertEquals(Arrays.asList("load " + placement), messages(ShadowLog.getLogsForTag("InterstitialAd")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("load " + placement, "show " + placement), messages(ShadowLog.getLogsForTag("InterstitialAd")));
    }

    /**
     * Keeps only the message texts, in log order.
     */
    private static List<String> messages(List<ShadowLog.LogItem> logs) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem log : logs) {
            messages.add(log.msg);
        }
        return messages;
    }

    private static void describe(View view, String indent, StringBuilder out) {
        // Each line holds the indent, class name, resource entry name when the view has a positive
        // id, and size, for example "WebView webView 320x480".
        out.append(indent).append(view.getClass().getSimpleName())
                .append(view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "")
                .append(" ").append(view.getWidth()).append("x").append(view.getHeight()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are indented two more spaces per level.
                describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}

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

@RunWith(RobolectricTestRunner.class)
public class DemoTest {

    /** The README's start command runs this: it prints what the demo's screen shows. */
    @Test
    public void startsShowingThePlayerWithContent24() {
        demo activity = Robolectric.buildActivity(demo.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        VRPlayerSupportFragment player = (VRPlayerSupportFragment) activity.getSupportFragmentManager().findFragmentById(R.id.vrplayer_fragment);
        assertNotNull(player);
        WebView webView = player.getView().findViewById(R.id.webView);
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;

        StringBuilder screen = new StringBuilder();
        describe(activity.findViewById(android.R.id.content), "", screen);
        System.out.println("The demo's screen:\n" + screen + "The page its player loaded:\n" + page);

        assertTrue(page, page.contains("id=\"ado-24\""));
        assertTrue(page, page.contains("https://content.example.com/vr/24"));
        assertTrue(page, page.contains("<script src=\"https://player.example.com/galvotra.js\""));
    }

    private static void describe(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getSimpleName())
                .append(view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "")
                .append(" ").append(view.getWidth()).append("x").append(view.getHeight()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}

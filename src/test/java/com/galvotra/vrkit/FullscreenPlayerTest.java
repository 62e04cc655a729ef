/*
 * Drives both fullscreen player activities in Robolectric. Each test calls the activity's static
 * launch from a demo host and builds the activity from the parcelled intent that launch started.
 * It then finds the player fragment by the "PlayerFragment" tag, feeds page events into
 * receiveMessage, and checks two things: the scripts the fragment sends back, read through Page,
 * and the events logged by RecordingListener. The first Page.sent call in each test throws away
 * the setup scripts, so later assertions see only what each event caused.
 */
package com.galvotra.vrkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Parcel;
import android.webkit.WebView;

import com.pelvetro.vr__363_view__video.demo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The fullscreen players, each started by the intent that its launch builds, from the demo; the
 * listener is an inner class, as a host's often is, which no Intent could carry.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenPlayerTest {
    /**
     * Shared with VRAdTest. Quality 1 and maxQuality 2 reach the listener as "loaded 2 Medium
     * OFF", so 1 maps to Medium and the page's "off" maps to Mode.OFF.
     */
    static final String LOADED = "{\"maxQuality\":2,\"quality\":1,\"cardboard\":\"off\"}";
    private demo host;

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(demo.class).setup().get();
        // Idles before clearing, so anything the demo's setup posts has already run. The log is
        // static and would otherwise still hold events from earlier tests.
        shadowOf(Looper.getMainLooper()).idle();
        RecordingListener.events.clear();
    }

    /** The intent that launch started, as Android hands it over: written to a parcel and read back. */
    private Intent started() {
        Parcel parcel = Parcel.obtain();
        // getNextStartedActivity returns the intent that launch recorded on the host; if launch
        // started nothing it is null and writeToParcel throws.
        shadowOf(host).getNextStartedActivity().writeToParcel(parcel, 0);
        // Rewinds before reading; otherwise reading would start where writing stopped.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void platformPlayerLoadsGoesLandscapeInCardboardAutoplaysAndClosesOnCollapse() {
        // Passes content id 9, a flag that these tests tie to landscape and autoplay, cardboard
        // ON, and null where VRAdTest passes an ad id. The anonymous subclass makes the listener
        // an inner class.
        FullscreenVRPlayerActivity.launch(host, 9, true, Mode.ON, null, new RecordingListener() {});
        FullscreenVRPlayerActivity activity = Robolectric.buildActivity(FullscreenVRPlayerActivity.class,
                started()).setup().get();
        VRPlayerFragment player = (VRPlayerFragment) activity.getFragmentManager().findFragmentByTag("PlayerFragment");
        WebView webView = player.getView().findViewById(R.id.webView);
        // Drains the scripts sent while the page was set up, so the next Page.sent holds only what
        // the loaded event triggers.
        Page.sent(webView);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // Content id 9 appears in the page as a quoted address ending in /vr/9.
        assertTrue(page, page.contains("'https://content.example.com/vr/9'"));

        player.receiveMessage("loaded", LOADED);
        // With the flag true, loaded sends cardboard from the launch mode (ON, not the page's
        // "off"), then expand, then play, in that order.
        assertEquals(Page.messages("cardboard", "\"on\"", "expand", "null", "play", "null"), Page.sent(webView));
        player.receiveMessage("expanded", "null");
        // Expanding alone keeps the activity open; the collapsed event is what finishes it.
        assertFalse(activity.isFinishing());
        player.receiveMessage("collapsed", "null");
        assertTrue(activity.isFinishing());
        // "created" comes from fragment creation, before any page event; expanded and collapsed
        // each log once.
        assertEquals(Arrays.asList("created", "loaded 2 Medium OFF", "expanded", "collapsed"), RecordingListener.events);
    }

    @Test
    public void compatPlayerLoadsTheMiddlemanAndWaitsWithoutAutoplay() {
        // Compat launch takes an extra middleman address. The flag false here means no landscape
        // request and no play after loading.
        FullscreenVRPlayerCompatActivity.launch(host, 9, false, Mode.OFF, null, new RecordingListener() {}, "https://middleman.example.org/9");
        FullscreenVRPlayerCompatActivity activity = Robolectric.buildActivity(FullscreenVRPlayerCompatActivity.class,
                started()).setup().get();
        VRPlayerSupportFragment player = (VRPlayerSupportFragment) activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment");
        WebView webView = player.getView().findViewById(R.id.webView);
        Page.sent(webView);

        // With the flag false, the activity leaves orientation unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("var middleman = 'https://middleman.example.org/9'"));

        player.receiveMessage("loaded", LOADED);
        // Cardboard follows the launch mode OFF. Nothing follows expand, so the player waits
        // without playing.
        assertEquals(Page.messages("cardboard", "\"off\"", "expand", "null"), Page.sent(webView));
        player.receiveMessage("expanded", "null");
        assertFalse(activity.isFinishing());
        player.receiveMessage("collapsed", "null");
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("created", "loaded 2 Medium OFF", "expanded", "collapsed"), RecordingListener.events);
    }
}

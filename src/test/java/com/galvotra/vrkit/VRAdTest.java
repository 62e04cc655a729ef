/*
 * Tests the VR ad in both fragment flavors. The ad lives in a dialog fragment tagged
 * "VRAD_DIALOG", and that dialog's child player holds the ad's WebView. Tests feed ad events into
 * the child's receiveMessage and read back, via Page, the scripts sent both to the ad and to the
 * content player. They check that the content pauses and hides its interface while the ad plays,
 * then resumes. Other tests use VRAd directly with a state-recording callback and real sleeps to
 * cross its 15-second load and 5-second progress timeouts; the resulting failures land only when
 * the main looper runs.
 */
package com.galvotra.vrkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import com.pelvetro.vr__363_view__video.demo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The VR ad in its hidden dialog; the test plays the ad's page through its player's bridge. */
@RunWith(RobolectricTestRunner.class)
public class VRAdTest {
    /**
     * The scripts that setIdle sends through runscript. They keep their quotes because they are
     * passed as Page.messages data.
     */
    private static final String IDLE_ON = "\"MobileMonetizer.shouldRunEmptyLoop=true;\"";
    private static final String IDLE_OFF = "\"MobileMonetizer.shouldRunEmptyLoop=false;\"";
    /**
     * The VRAd callbacks fill this in order, so a test can assert the whole state sequence at
     * once.
     */
    private final List<AdState> states = new ArrayList<>();
    private demo host;

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(demo.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitSeconds(double seconds) throws InterruptedException {
        // Sleeps in real time because the timeouts fire off the main thread, as the 15-second test
        // shows, then idles so whatever they posted runs.
        Thread.sleep((long) (seconds * 1000));
        idle();
    }

    private static WebView webView(android.app.Fragment player) {
        return player.getView().findViewById(R.id.webView);
    }

    private static VRPlayerFragment adPlayer(Activity activity) {
        VRAdDialogFragment dialog = (VRAdDialogFragment) activity.getFragmentManager().findFragmentByTag("VRAD_DIALOG");
        // The ad player sits in the dialog's child manager under the container id, not in the
        // activity's manager.
        return (VRPlayerFragment) dialog.getChildFragmentManager().findFragmentById(R.id.vrplayer_fragment_container);
    }

    private FullscreenVRPlayerActivity launchWithAd() {
        // 42 is the ad id and appears in the ad page's address. This overload has no listener
        // argument.
        FullscreenVRPlayerActivity.launch(host, 9, true, Mode.OFF, 42);
        FullscreenVRPlayerActivity activity = Robolectric.buildActivity(FullscreenVRPlayerActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // Lets posted setup work run before the dialog and players are looked up.
        idle();
        return activity;
    }

    @Test
    public void platformActivityPlaysTheAdFromLoadingToCompletedThenItsContent() {
        FullscreenVRPlayerActivity activity = launchWithAd();
        WebView content = webView(activity.getFragmentManager().findFragmentByTag("PlayerFragment"));
        VRAdDialogFragment dialog = (VRAdDialogFragment) activity.getFragmentManager().findFragmentByTag("VRAD_DIALOG");
        VRPlayerFragment adPlayer = adPlayer(activity);
        WebView ad = webView(adPlayer);
        assertEquals(AdState.Loading, dialog.getStatus());
        // While Loading, the dialog exists but stays hidden.
        assertTrue(dialog.isHidden());
        String page = shadowOf(ad).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("'https://ads.example.com/servead/42?ad=true&slotID=ado-ad&forceExpandCollapse=false'"));

        adPlayer.receiveMessage("loaded", FullscreenPlayerTest.LOADED);
        // Reads both WebViews in one drain; a second Page.sent call would find the looper already
        // idle and return nothing for the ad.
        List<List<String>> sent = Page.sentTo(content, ad);
        // The ad's loaded event makes the content hide its interface and pause.
        assertEquals(Page.messages("interface", "\"off\"", "pause", "null"), sent.get(0));
        // The ad gets, in order: idle loop on, cardboard from the launch mode OFF, play, then
        // interface on.
        assertEquals(Page.messages("runscript", IDLE_ON, "cardboard", "\"off\"", "play", "null", "interface", "\"on\""), sent.get(1));
        assertFalse(dialog.isHidden());
        // Once shown, the dialog must take focus, so FLAG_NOT_FOCUSABLE is cleared.
        assertEquals(0, dialog.getDialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        adPlayer.receiveMessage("started", "null");
        // Once the ad starts, the content page also turns its idle loop on.
        assertEquals(Page.messages("runscript", IDLE_ON), Page.sent(content));
        adPlayer.receiveMessage("ended", "null");
        // After ended, the content turns idle off, plays and shows its interface, and the dialog
        // is removed.
        assertEquals(Page.messages("runscript", IDLE_OFF, "play", "null", "interface", "\"on\""), Page.sent(content));
        assertNull(activity.getFragmentManager().findFragmentByTag("VRAD_DIALOG"));
    }

    @Test
    public void backWhileTheAdShowsDismissesOnlyTheAd() {
        FullscreenVRPlayerActivity activity = launchWithAd();
        WebView content = webView(activity.getFragmentManager().findFragmentByTag("PlayerFragment"));
        VRAdDialogFragment dialog = (VRAdDialogFragment) activity.getFragmentManager().findFragmentByTag("VRAD_DIALOG");
        adPlayer(activity).receiveMessage("loaded", FullscreenPlayerTest.LOADED);
        adPlayer(activity).receiveMessage("started", "null");
        idle();

        // Back is consumed by the ad. It moves to Completed and content resumes with the same
        // scripts as after ended, but the activity keeps running.
        activity.onBackPressed();
        assertEquals(Page.messages("runscript", IDLE_OFF, "play", "null", "interface", "\"on\""), Page.sent(content));
        assertEquals(AdState.Completed, dialog.getStatus());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void compatActivityPlaysTheAdInCardboardUntilItIsSkipped() {
        // Compat launch with cardboard ON, the flag false and ad 42, with no middleman.
        FullscreenVRPlayerCompatActivity.launch(host, 9, false, Mode.ON, 42);
        FullscreenVRPlayerCompatActivity activity = Robolectric.buildActivity(FullscreenVRPlayerCompatActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        idle();
        WebView content = ((VRPlayerSupportFragment) activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment")).getView().findViewById(R.id.webView);
        VRAdDialogSupportFragment dialog = (VRAdDialogSupportFragment) activity.getSupportFragmentManager().findFragmentByTag("VRAD_DIALOG");
        VRPlayerSupportFragment adPlayer = (VRPlayerSupportFragment) dialog.getChildFragmentManager().findFragmentById(R.id.vrplayer_fragment_container);
        WebView ad = adPlayer.getView().findViewById(R.id.webView);

        adPlayer.receiveMessage("loaded", FullscreenPlayerTest.LOADED);
        // Index 1 is the ad's WebView; here cardboard follows the launch mode ON.
        assertEquals(Page.messages("runscript", IDLE_ON, "cardboard", "\"on\"", "play", "null", "interface", "\"on\""), Page.sentTo(content, ad).get(1));
        assertFalse(dialog.isHidden());
        WindowManager.LayoutParams window = dialog.getDialog().getWindow().getAttributes();
        // Masks both flags, so fullscreen must be set and not-focusable cleared.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, window.flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE));
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, window.height);
        adPlayer.receiveMessage("started", "null");
        adPlayer.receiveMessage("skipped", "null");
        // Content got IDLE_ON when the ad started, then IDLE_OFF and interface on at skip, but no
        // play. This content was launched with the flag false; the platform ended case above had
        // it true and did get play.
        assertEquals(Page.messages("runscript", IDLE_ON, "runscript", IDLE_OFF, "interface", "\"on\""), Page.sent(content));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("VRAD_DIALOG"));
    }

    @Test
    public void anAdThatIsNotReadyIn15SecondsFailsAndCompletes() throws InterruptedException {
        // The callback receives the ad and its new state.
        VRAd ad = new VRAd(42, (vrAd, state) -> states.add(state));
        // The cast selects the platform loadAd overload; called with the demo's own type, the
        // support overload is chosen, as the last test shows.
        ad.loadAd((Activity) host);
        // At 14 seconds the ad is still inside its 15-second limit, so only Loading has been
        // reported.
        waitSeconds(14);
        assertEquals(Arrays.asList(AdState.Loading), states);
        // Now past 15 seconds, but the failure has been posted to the main looper and lands only
        // at the next idle.
        Thread.sleep(1500);
        VRAdDialogFragment dialog = (VRAdDialogFragment) host.getFragmentManager().findFragmentByTag("VRAD_DIALOG");
        assertEquals("the failure waits for the main thread", AdState.Loading, dialog.getStatus());
        idle();
        // Failed is followed by Completed, and the ad then reports itself completed.
        assertEquals(Arrays.asList(AdState.Loading, AdState.Failed, AdState.Completed), states);
        assertTrue(ad.isCompleted());
    }

    @Test
    public void aShowingAdWithoutProgressFor5SecondsFailsAndCompletes() throws InterruptedException {
        VRAd ad = new VRAd(42, (vrAd, state) -> states.add(state));
        ad.loadAd(host);
        idle();
        VRAdDialogSupportFragment dialog = (VRAdDialogSupportFragment) host.getSupportFragmentManager().findFragmentByTag("VRAD_DIALOG");
        VRPlayerSupportFragment adPlayer = (VRPlayerSupportFragment) dialog.getChildFragmentManager().findFragmentById(R.id.vrplayer_fragment_container);
        adPlayer.receiveMessage("loaded", FullscreenPlayerTest.LOADED);
        idle();
        // show moves the ready ad to Showing; the started event begins the 5-second progress
        // watch.
        ad.show();
        adPlayer.receiveMessage("started", "null");
        waitSeconds(3.5);
        // Progress arrives 3.5 s after started and resets the watch, so at 7 s nothing has failed
        // yet.
        adPlayer.receiveMessage("progress", "3");
        waitSeconds(3.5);
        assertEquals(Arrays.asList(AdState.Loading, AdState.Ready, AdState.Showing), states);
        // At 9 s, 5.5 s after the last progress, the timeout has fired, but its effect waits for
        // the looper.
        Thread.sleep(2000);
        assertEquals("the failure waits for the main thread", AdState.Showing, dialog.getStatus());
        idle();
        assertEquals(Arrays.asList(AdState.Loading, AdState.Ready, AdState.Showing, AdState.Failed, AdState.Completed), states);
        // The failure tears down the support dialog as well.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("VRAD_DIALOG"));
    }

    @Test
    public void finishingReadingShowsAReadyAdInTheModeItWasShownIn() {
        VRAd ad = new VRAd(42, (vrAd, state) -> states.add(state));
        ad.loadAd((Activity) host);
        idle();
        VRPlayerFragment adPlayer = adPlayer(host);
        adPlayer.receiveMessage("loaded", FullscreenPlayerTest.LOADED);
        ad.show(Mode.ON);
        // Drains what loaded and show sent, so the next checks see only what onFinishReading
        // sends.
        Page.sent(webView(adPlayer));

        ad.onFinishReading(false);
        // onFinishReading(false) sends nothing.
        assertEquals(0, Page.sent(webView(adPlayer)).size());
        ad.onFinishReading(true);
        // onFinishReading(true) plays the ready ad in cardboard ON, the mode given to show, not
        // the page's "off".
        assertEquals(Page.messages("cardboard", "\"on\"", "play", "null", "interface", "\"on\""), Page.sent(webView(adPlayer)));
        ad.unloadAd();
        idle();
        // Unloading a ready ad reports Completed, with no Showing or Failed before it.
        assertEquals(Arrays.asList(AdState.Loading, AdState.Ready, AdState.Completed), states);
    }

    @Test
    public void reloadingWithTheOtherActivityKindKeepsOneAdThatIsTornDownWithoutAListener() {
        // No callback here, so teardown has to work without a listener.
        VRAd ad = new VRAd(42);
        ad.loadAd((Activity) host);
        idle();
        // Reloading through the support overload replaces the platform dialog, leaving only one.
        ad.loadAd(host);
        idle();
        assertNull(host.getFragmentManager().findFragmentByTag("VRAD_DIALOG"));
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("VRAD_DIALOG"));
        // Switching back removes the support dialog again.
        ad.loadAd((Activity) host);
        idle();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("VRAD_DIALOG"));

        VRPlayerFragment adPlayer = adPlayer(host);
        adPlayer.receiveMessage("loaded", FullscreenPlayerTest.LOADED);
        ad.show();
        adPlayer.receiveMessage("started", "null");
        adPlayer.receiveMessage("ended", "null");
        idle();
        // The ad still completes and removes its dialog without a listener.
        assertTrue(ad.isCompleted());
        assertNull(host.getFragmentManager().findFragmentByTag("VRAD_DIALOG"));
    }
}

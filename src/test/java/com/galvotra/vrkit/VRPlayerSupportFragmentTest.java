/*
 * Exercises VRPlayerSupportFragment as the demo layout embeds it. startDemo starts the demo and
 * grabs the fragment and its WebView. Tests then drive it through load and unload, page events,
 * control methods, sensor events and lifecycle changes, and read the resulting scripts with Page.
 * Rules checked include: controls and head tracking send only while content is loaded, and bridge
 * calls from another thread reach the listener only through the main looper. Another is that
 * server settings in shared preferences change the page's addresses. The default locale is saved
 * and restored because one test changes it.
 */
package com.galvotra.vrkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.pelvetro.vr__363_view__video.demo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The support player as the demo embeds it; the test plays the page through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class VRPlayerSupportFragmentTest {
    /**
     * Unlike FullscreenPlayerTest.LOADED, cardboard is "on" here, so the listener logs ON.
     */
    private static final String LOADED = "{\"maxQuality\":2,\"quality\":1,\"cardboard\":\"on\"}";
    /**
     * Captured when the test instance is built, before the test body changes it; JUnit builds a
     * new instance for each test.
     */
    private final Locale locale = Locale.getDefault();

    private ActivityController<demo> controller;
    private VRPlayerSupportFragment player;
    private WebView webView;

    private void startDemo() {
        // setup runs create, start and resume, so the fragment has a view and is resumed when the
        // lookups run.
        controller = Robolectric.buildActivity(demo.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        player = (VRPlayerSupportFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.vrplayer_fragment);
        webView = player.getView().findViewById(R.id.webView);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void loadsContentOrMiddlemanAndUnloadsToTheEmptyPage() {
        startDemo();
        // Takes a content id and a middleman address; the id becomes the element id ado-5.
        player.load(5, "https://middleman.example.org/5");
        shadowOf(Looper.getMainLooper()).idle();
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("var middleman = 'https://middleman.example.org/5'"));
        assertTrue(page, page.contains("id=\"ado-5\""));

        player.unload();
        shadowOf(Looper.getMainLooper()).idle();
        // unload loads an empty document through loadData rather than the base-URL call that load
        // uses.
        assertEquals("<html><body></body></html>", shadowOf(webView).getLastLoadData().data);
    }

    @Test
    public void initializeHooksEveryEventOnceAndPushesTheState() {
        startDemo();
        // The page announces itself with initialize. The fragment answers by registering a hook
        // for each event, then pushing its current state.
        player.receiveMessage("initialize", "{}");
        List<String> sent = Page.sent(webView);

        // 22 scripts: 19 hooks at indexes 0 to 18, then three state messages.
        assertEquals(22, sent.size());
        // Each hook forwards the type and the JSON-stringified value to the bridge's
        // receiveMessage, targeting the demo's content element ado-24.
        assertEquals("GalvoTra.api.receiveMessage('collapsed', function(type, value, iframe) { GalvoTraBridge.receiveMessage(type, JSON.stringify(value)); }, document.getElementById('ado-24'));", sent.get(13));
        assertEquals(Page.messages("interface", "\"on\"", "cardboard", "\"off\"", "audio", "1.0"), sent.subList(19, 22));

        // A second initialize sends nothing, so the hooks are installed only once.
        player.receiveMessage("initialize", "{}");
        assertEquals(0, Page.sent(webView).size());
    }

    @Test
    public void pageEventsReachTheListenerOnTheMainThread() throws InterruptedException {
        startDemo();
        RecordingListener.events.clear();
        // The listener goes to a fullscreen compat player, whose fragment is then fed the events.
        FullscreenVRPlayerCompatActivity.launch(controller.get(), 7, false, Mode.OFF, null, new RecordingListener());
        FullscreenVRPlayerCompatActivity host = Robolectric.buildActivity(FullscreenVRPlayerCompatActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        VRPlayerSupportFragment player = (VRPlayerSupportFragment) host.getSupportFragmentManager().findFragmentByTag("PlayerFragment");
        // The repeated expanded and collapsed events each log only once, while fallbackCollapse
        // and fallbackExpand log as collapsed and expanded.
        String[][] page = {{"loaded", LOADED}, {"started", "null"}, {"paused", "null"}, {"ended", "null"}, {"skipped", "null"},
                {"duration", "120.5"}, {"progress", "3"}, {"buffered", "4.5"}, {"seeked", "2"}, {"cardboard", "\"off\""},
                {"audio", "0.5"}, {"quality", "2"}, {"latitude", "10"}, {"longitude", "-20"},
                {"switched", "{\"scene\":\"lobby\",\"history\":[\"hall\"]}"}, {"expanded", "null"}, {"expanded", "null"},
                {"fallbackCollapse", "null"}, {"fallbackExpand", "null"}, {"collapsed", "null"}, {"collapsed", "null"}};
        // A WebView calls the bridge on a thread of its own.
        Thread bridge = new Thread(() -> {
            for (String[] message : page) {
                player.receiveMessage(message[0], message[1]);
            }
        });
        bridge.start();
        bridge.join();
        // After join, only "created" has arrived; the bridge thread's events wait as tasks on the
        // main looper.
        assertEquals(Arrays.asList("created"), RecordingListener.events);
        shadowOf(Looper.getMainLooper()).idle();
        // Numbers arrive as Double, so 3 logs as 3.0. Quality 2 maps to High, and the switched
        // payload logs its scene, then null.
        assertEquals(Arrays.asList("created", "loaded 2 Medium ON", "started", "paused", "ended", "skipped", "duration 120.5",
                "progress 3.0", "buffered 4.5", "seeked 2.0", "cardboard OFF", "audio 0.5", "quality High", "latitude 10.0",
                "longitude -20.0", "switched lobby null", "expanded", "collapsed", "expanded", "collapsed"), RecordingListener.events);
    }

    @Test
    public void controlsSendMessagesOnlyWhileContentIsLoaded() {
        startDemo();
        // Entry i of controls pairs with entries 2i and 2i+1 of expected, so the two arrays must
        // stay aligned.
        Runnable[] controls = {player::play, player::pause, player::skip, () -> player.setSeek(12.0),
                () -> player.setVolume(0.5), () -> player.setQuality(Quality.High), () -> player.setCardboard(Mode.ON),
                () -> player.setInterface(Mode.OFF), () -> player.setLatitude(1.5), () -> player.setLongitude(-2.0),
                () -> player.setExpand(Mode.ON), () -> player.setExpand(Mode.OFF), player::back,
                () -> player.enable(Feature.Gyroscope), () -> player.disable(Feature.Cardboard),
                () -> player.switchScene("lobby"), () -> player.sendMessage("custom", 3), () -> player.setIdle(Mode.ON)};
        // setExpand ON and OFF become expand and collapse. Features go by lowercase name, quality
        // High as 2, and setIdle(ON) as the runscript that turns the idle loop on.
        String[] expected = {"play", "null", "pause", "null", "skip", "null", "seek", "12.0", "audio", "0.5", "quality", "2",
                "cardboard", "\"on\"", "interface", "\"off\"", "latitude", "1.5", "longitude", "-2.0", "expand", "null",
                "collapse", "null", "back", "null", "enable", "\"gyroscope\"", "disable", "\"cardboard\"", "switch", "\"lobby\"",
                "custom", "3", "runscript", "\"MobileMonetizer.shouldRunEmptyLoop=true;\""};
        for (int i = 0; i < controls.length; i++) {
            controls[i].run();
            assertEquals(Page.messages(expected[2 * i], expected[2 * i + 1]), Page.sent(webView));
        }

        // After unload, the same controls send nothing at all.
        player.unload();
        for (Runnable control : controls) {
            control.run();
        }
        assertEquals(0, Page.sent(webView).size());
    }

    @Test
    public void headTrackingSendsTheOrientationWhileResumedAndLoaded() {
        // The fragment is expected to listen to this sensor, so the sensor must exist before
        // startDemo registers it.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(rotation);
        // The German locale uses a decimal comma, so the expected "-180.000000" shows the numbers
        // are formatted with a point regardless of locale.
        Locale.setDefault(Locale.GERMANY);
        startDemo();
        // Display rotation 90 shows up as "orientation: 90" in the message.
        shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Rotation vector values x, y, z and w, with w 1 and the rest 0, meaning no rotation.
        float[] upright = {0f, 0f, 0f, 1f};

        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, upright).build());
        // Before loaded, sensor events send nothing.
        assertEquals(0, Page.sent(webView).size());

        player.receiveMessage("loaded", LOADED);
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, upright).build());
        List<String> sent = Page.sent(webView);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("GalvoTra.api.sendMessage('deviceorientation', {alpha: -180.000000, beta: "));
        // Unlike the control messages, this one passes false as the last sendMessage argument.
        assertTrue(sent.get(0), sent.get(0).endsWith(", orientation: 90}, document.getElementsByTagName('iframe')[0], false)"));

        player.receiveMessage("started", "null");
        // Pausing a started player unregisters its sensor listener and sends pause; resuming
        // registers it again and sends play.
        controller.pause();
        assertFalse(shadowSensors.hasListener(player));
        assertEquals(Page.messages("pause", "null"), Page.sent(webView));
        controller.resume();
        assertTrue(shadowSensors.hasListener(player, rotation));
        assertEquals(Page.messages("play", "null"), Page.sent(webView));
    }

    @Test
    public void anotherServerSetByTheSettingServesThePage() {
        // Uses commit rather than apply, so the values are written before startDemo reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.galvotra.vrkit", Context.MODE_PRIVATE).edit()
                .putString("server_name", "Staging").putString("content_url", "https://content.staging.example.net/")
                .putString("script_url", "https://staging.example.net/player.js").commit();
        startDemo();
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // The content address is content_url followed by the id 24, with no /vr/ segment added.
        assertTrue(page, page.contains("'https://content.staging.example.net/24'"));
        assertTrue(page, page.contains("src=\"https://staging.example.net/player.js\""));
        // The choice is logged under the tag "Server", using server_name.
        assertTrue(ShadowLog.getLogsForTag("Server").stream().anyMatch(log -> log.msg.equals("Using Staging Server")));
    }

    @Test
    public void aLinkFollowedOutOfThePageOpensThroughTheActivity() {
        startDemo();
        // Returning true means the WebView does not navigate; the activity opens the link with an
        // ACTION_VIEW intent instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.example.org/item"));
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://shop.example.org/item"), opened.getData());
    }
}

/*
 * Implements every player callback by appending a short line of text to one static list, so a test
 * can compare the whole ordered event sequence in one assertEquals. All instances share the list,
 * including the anonymous subclasses the tests pass to launch. That is how events are still
 * visible whichever instance receives them, and why tests clear the list before use.
 */
package com.galvotra.vrkit;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/** A host's listener, as launch takes it: it writes down each player event that reaches it. */
class RecordingListener implements OnVRPlayerInteractionListener {
    /**
     * Not synchronized. Tests read it on the main thread after idling the looper, which is where
     * the callbacks are expected to land.
     */
    static final List<String> events = new ArrayList<>();

    public void onVRPlayerFragmentCreated() { events.add("created"); }
    /**
     * Enums print by name and numbers by value, for example "loaded 2 Medium ON".
     */
    public void onVRPlayerLoaded(Integer maxQuality, Quality quality, Mode cardboard) { events.add("loaded " + maxQuality + " " + quality + " " + cardboard); }
    public void onVRPlayerStarted() { events.add("started"); }
    public void onVRPlayerPaused() { events.add("paused"); }
    public void onVRPlayerEnded() { events.add("ended"); }
    public void onVRPlayerSkipped() { events.add("skipped"); }
    /**
     * Values are Double, so a page value of 3 logs as "progress 3.0".
     */
    public void onVRPlayerDurationChanged(Double val) { events.add("duration " + val); }
    public void onVRPlayerProgressChanged(Double val) { events.add("progress " + val); }
    public void onVRPlayerBufferChanged(Double val) { events.add("buffered " + val); }
    public void onVRPlayerSeekChanged(Double val) { events.add("seeked " + val); }
    public void onVRPlayerCardboardChanged(Mode val) { events.add("cardboard " + val); }
    public void onVRPlayerVolumeChanged(Double val) { events.add("audio " + val); }
    public void onVRPlayerQualityChanged(Quality val) { events.add("quality " + val); }
    public void onVRPlayerExpanded() { events.add("expanded"); }
    public void onVRPlayerCollapsed() { events.add("collapsed"); }
    public void onVRPlayerLatitudeChanged(Double val) { events.add("latitude " + val); }
    public void onVRPlayerLongitudeChanged(Double val) { events.add("longitude " + val); }
    /**
     * paramsRest prints through string concatenation; VRPlayerSupportFragmentTest expects "null"
     * for the switched payload it sends.
     */
    public void onVRPlayerSwitched(String action, Array paramsRest) { events.add("switched " + action + " " + paramsRest); }
}

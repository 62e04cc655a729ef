/*
 * Runs the full-screen VR player on AppCompatActivity with the support fragment manager and
 * VRPlayerSupportFragment. A static launch call puts the content id, autoplay flag, cardboard
 * mode, optional ad space id and middleman string into an Intent and stores the listener in a
 * static field, which onCreate copies. onCreate hides the system bars and adds the fragment.
 * onPostCreate looks the fragment up and loads the content, plus a VRAd when an ad space id is
 * set. Player callbacks are passed on to the caller's listener, and EventListener pauses and
 * resumes the player around the ad.
 */
package com.galvotra.vrkit;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Array;

public class FullscreenVRPlayerCompatActivity
        extends AppCompatActivity implements OnVRPlayerInteractionListener {
    private static final String CONTENT_ID = "content_id";
    private static final String AUTOPLAY = "autoplay";
    private static final String CARDBOARD_MODE = "cardboard_mode";
    private static final String ADSPACE_ID = "adspace_id";
    private static final String MIDDLEMAN = "middleman";
    // An Intent would carry a copy of the listener; launch hands over the caller's own object.
    private static OnVRPlayerInteractionListener launchListener;

    public FullscreenVRPlayerCompatActivity() {}

    /**
     * Each shorter overload passes null for the arguments it lacks, which means no ad, no
     * forwarded events and no middleman.
     */
    public static void launch(AppCompatActivity activity, Integer contentID, boolean autoPlay, Mode cardboardMode) {
        launch(activity, contentID, autoPlay, cardboardMode, null, null, null);
    }

    public static void launch(AppCompatActivity activity, Integer contentID, boolean autoPlay, Mode cardboardMode,
                              Integer adSpaceID) {
        launch(activity, contentID, autoPlay, cardboardMode, adSpaceID, null, null);
    }

    public static void launch(AppCompatActivity activity, Integer contentID, boolean autoPlay, Mode cardboardMode,
                              Integer adSpaceID, OnVRPlayerInteractionListener listener) {
        launch(activity, contentID, autoPlay, cardboardMode, adSpaceID, listener, null);
    }

    /**
     * All overloads end here; absent arguments go in as null extras. The listener stays in
     * this process and reaches the started activity itself, until that activity finishes.
     */
    public static void launch(AppCompatActivity activity, Integer contentID, boolean autoPlay, Mode cardboardMode,
                              Integer adSpaceID, OnVRPlayerInteractionListener listener, String middleman) {
        Intent intent = new Intent(activity, FullscreenVRPlayerCompatActivity.class);
        intent.putExtra(CONTENT_ID, contentID);
        intent.putExtra(AUTOPLAY, autoPlay);
        intent.putExtra(CARDBOARD_MODE, cardboardMode);
        intent.putExtra(ADSPACE_ID, adSpaceID);
        // Every launch replaces this static, and the next onCreate takes whatever it holds at that
        // moment.
        launchListener = listener;
        intent.putExtra(MIDDLEMAN, middleman);
        activity.startActivity(intent);
    }

    private Integer contentID;
    private boolean autoplay;
    private Mode cardboardMode;
    private Integer adSpaceID;
    private OnVRPlayerInteractionListener listener;
    private String middleman;

    private VRPlayerSupportFragment player;
    private EventListener eventListener = new EventListener();
    private VRAd ad = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("fullscreen", "create");

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int flags) {
                        // Runs when the bars reappear and the fullscreen bit is clear. The bars
                        // are hidden again after 1200 ms, not at once.
                        if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            (new Handler()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideSystemUi();
                                }
                            }, 1200);
                        }
                    }
                }
        );
        hideSystemUi();

        setContentView(R.layout.activity_fullscreen_player);

        Intent intent = getIntent();
        // The id was stored as a Serializable Integer. getIntExtra still returns it, falling back
        // to 0 when the extra is null or missing.
        contentID = intent.getIntExtra(CONTENT_ID, 0);
        autoplay = intent.getBooleanExtra(AUTOPLAY, false);
        cardboardMode = (Mode) intent.getSerializableExtra(CARDBOARD_MODE);
        // -1 stands for a missing ad space id and becomes null, so initialize then skips the ad. A
        // passed id of -1 is handled the same way.
        adSpaceID = intent.getIntExtra(ADSPACE_ID, -1);
        if (adSpaceID == -1) adSpaceID = null;

        // The listener is null when launch was given none, and each forwarder then does nothing.
        listener = launchListener;
        middleman = intent.getStringExtra(MIDDLEMAN);

        // After a recreation, the support fragment manager restores the fragment on its own.
        // Adding it only on first creation avoids two player fragments.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.playerFragment,
                    VRPlayerSupportFragment.newInstance(), "PlayerFragment").commit();
        }

        // force to landscape for cardboard mode
        if (cardboardMode == Mode.ON) {
            // A null cardboard mode is not ON, so the orientation is left unlocked.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void hideSystemUi() {
        // immersive fullscreen with hidden navigation, laid out as if the bars were hidden
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The lookup uses the tag given when the fragment was added, which also matches a restored
        // fragment.
        player = (VRPlayerSupportFragment)getSupportFragmentManager().findFragmentByTag("PlayerFragment");

        initialize();
    }

    private void initialize() {
        // The two-argument load is used only when a middleman string was passed.
        if (middleman == null) player.load(contentID); else player.load(contentID, middleman);
        if (adSpaceID != null) {
            // State changes from this ad go to eventListener, which pauses and resumes the player
            // around it.
            ad = new VRAd(adSpaceID, eventListener);
            ad.loadAd(this);
        }
    }

    @Override
    public void finish() {
        player.unload();
        if (ad != null) ad.unloadAd();
        // The static is reset only while it still holds this activity's listener, so a newer
        // launch's listener survives.
        if (launchListener == listener) launchListener = null;
        super.finish();
    }

    @Override
    public void onVRPlayerFragmentCreated() {
        // These forwarders pass each event on unchanged and skip it when no listener was supplied.
        if (listener != null) listener.onVRPlayerFragmentCreated();
    }

    @Override
    public void onVRPlayerLoaded(Integer maxQuality, Quality quality, Mode cardboard) {
        // After loading, the player gets the launch's cardboard mode and is expanded.
        player.setCardboard(cardboardMode);
        player.setExpand(Mode.ON);
        // Playback starts here only if autoplay is set and no ad is in Showing. Otherwise the
        // Completed ad state starts it.
        if (autoplay && ((ad == null) || (ad.getState() != AdState.Showing))) player.play();
        if (listener != null) listener.onVRPlayerLoaded(maxQuality, quality, cardboard);
    }

    @Override
    public void onVRPlayerStarted() {
        if (listener != null) listener.onVRPlayerStarted();
    }

    @Override
    public void onVRPlayerPaused() {
        if (listener != null) listener.onVRPlayerPaused();
    }

    @Override
    public void onVRPlayerEnded() {
        if (listener != null) listener.onVRPlayerEnded();
    }

    @Override
    public void onVRPlayerSkipped() {
        if (listener != null) listener.onVRPlayerSkipped();
    }

    @Override
    public void onVRPlayerDurationChanged(Double val) {
        if (listener != null) listener.onVRPlayerDurationChanged(val);
    }

    @Override
    public void onVRPlayerProgressChanged(Double val) {
        if (listener != null) listener.onVRPlayerProgressChanged(val);
    }

    @Override
    public void onVRPlayerBufferChanged(Double val) {
        if (listener != null) listener.onVRPlayerBufferChanged(val);
    }

    @Override
    public void onVRPlayerSeekChanged(Double val) {
        if (listener != null) listener.onVRPlayerSeekChanged(val);
    }

    @Override
    public void onVRPlayerCardboardChanged(Mode val) {
        if (listener != null) listener.onVRPlayerCardboardChanged(val);
    }

    @Override
    public void onVRPlayerVolumeChanged(Double val) {
        if (listener != null) listener.onVRPlayerVolumeChanged(val);
    }

    @Override
    public void onVRPlayerQualityChanged(Quality val) {
        if (listener != null) listener.onVRPlayerQualityChanged(val);
    }

    @Override
    public void onVRPlayerExpanded() {
        if (listener != null) listener.onVRPlayerExpanded();
    }

    @Override
    public void onVRPlayerCollapsed() {
        // Collapsing ends the activity first, unloading the player and ad, and only then tells the
        // listener.
        finish();

        if (listener != null) listener.onVRPlayerCollapsed();
    }

    @Override
    public void onVRPlayerLatitudeChanged(Double val) {
        if (listener != null) listener.onVRPlayerLatitudeChanged(val);
    }

    @Override
    public void onVRPlayerLongitudeChanged(Double val) {
        if (listener != null) listener.onVRPlayerLongitudeChanged(val);
    }

    @Override
    public void onVRPlayerSwitched(String action, Array paramsRest) {
        if (listener != null) listener.onVRPlayerSwitched(action, paramsRest);
    }

    /**
     * Reacts to VRAd state changes by pausing and resuming the player around the ad. Any other
     * state is ignored.
     */
    class EventListener implements OnVRAdInteractionListener {

        private EventListener() {}

        @Override
        public void onAdStatusChanged(VRAd ad, AdState state) {
            switch (state) {
                case Ready:
                    // On Ready, the controls are hidden and playback is paused before the
                    // activity's ad field is shown in the launch's cardboard mode.
                    player.setInterface(Mode.OFF);
                    player.pause();
                    FullscreenVRPlayerCompatActivity.this.ad.show(cardboardMode);
                    break;
                case Showing:
                    // The player is kept idle while the ad plays.
                    player.setIdle(Mode.ON);
                    break;
                case Completed:
                    // Once the ad completes, idle is turned off, playback resumes only with
                    // autoplay, and the controls return.
                    player.setIdle(Mode.OFF);
                    if (autoplay) player.play();
                    player.setInterface(Mode.ON);
                    break;
            }
        }
    }
}

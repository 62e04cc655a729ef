/*
 * Hosts a VR video player fragment and reacts to its callbacks, while also loading a full-screen
 * interstitial ad that shows itself once loaded. onCreate inflates the layout, starts the ad
 * request and looks up the fragment; when the fragment reports it is created, the activity asks it
 * to load content. Most player events are turned into text lines through log, which appends to a
 * text view on that view's thread. The expand and collapse callbacks switch the player container
 * between full parent height and a fixed 300 dp.
 */
package com.pelvetro.vr__363_view__video;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.galvotra.vrkit.Mode;
import com.galvotra.vrkit.OnVRPlayerInteractionListener;
import com.galvotra.vrkit.Quality;
import com.galvotra.vrkit.VRPlayerSupportFragment;

import java.lang.reflect.Array;

public class demo extends AppCompatActivity implements OnVRPlayerInteractionListener {

    /**
     * Filled in onCreate and, if still null, again in onVRPlayerFragmentCreated.
     */
    private VRPlayerSupportFragment mPlayer = null;
    private TextView mTextView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        loadInterstitialAd();
        // Must follow setContentView, because the fragment only exists once the layout holding it
        // has been inflated.
        mPlayer = (VRPlayerSupportFragment) getSupportFragmentManager().findFragmentById(R.id.vrplayer_fragment);
    }

    @Override
    public void onVRPlayerFragmentCreated() {
        // Looks the fragment up again in case this callback arrives before onCreate has stored it.
        if (mPlayer == null) {
            mPlayer = (VRPlayerSupportFragment) getSupportFragmentManager().findFragmentById(R.id.vrplayer_fragment);
        }
        // Content loading is started only from this callback, so the player is not asked to load
        // before its fragment exists.
        mPlayer.load(24);
    }

    @Override
    public void onVRPlayerLoaded(Integer maxQuality, Quality currentQuality, Mode currentMode) {
        // toString is called on each argument directly, so all three must be non-null or this
        // throws a NullPointerException.
        log("Loaded maxQuality:" + maxQuality.toString() + " currentQuality:" + currentQuality.toString() + " currentMode:" + currentMode.toString());
    }

    @Override
    public void onVRPlayerStarted() {
        log("Started");
    }

    @Override
    public void onVRPlayerPaused() {
        log("Paused");
    }

    @Override
    public void onVRPlayerEnded() {
        log("Ended");
    }

    @Override
    public void onVRPlayerSkipped() {
        log("Skipped");
    }

    @Override
    public void onVRPlayerDurationChanged(Double duration) {
        log("Duration changed to " + duration.toString());
    }

    /**
     * Left empty, so buffer, progress, latitude and longitude updates produce no log line.
     */
    @Override
    public void onVRPlayerBufferChanged(Double bufferPct) {
    }

    @Override
    public void onVRPlayerSeekChanged(Double seek) {
        log("Seek changed to " + seek.toString());
    }

    @Override
    public void onVRPlayerProgressChanged(Double progress) {
    }

    @Override
    public void onVRPlayerCardboardChanged(Mode mode) {
        log("Cardboard changed to " + mode.toString());
    }

    @Override
    public void onVRPlayerVolumeChanged(Double volume) {
        log("Volume changed to " + volume.toString());
    }

    @Override
    public void onVRPlayerLatitudeChanged(Double latitude) {
    }

    @Override
    public void onVRPlayerLongitudeChanged(Double longitude) {
    }

    @Override
    public void onVRPlayerQualityChanged(Quality quality) {
        log("Quality changed to " + quality.toString());
    }

    @Override
    public void onVRPlayerExpanded() {
        log("Expanded");
        // The container's existing params object is edited in place, then reapplied through
        // setLayoutParams so the view actually requests a new layout; post runs that on the UI
        // thread in case the callback comes from another thread.
        final LinearLayout container = findViewById(R.id.vrplayer_container);
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        container.post(new Runnable() {
            public void run() {
                container.setLayoutParams(params);
            }
        });
    }

    @Override
    public void onVRPlayerCollapsed() {
        log("Collapsed");
        final LinearLayout container = findViewById(R.id.vrplayer_container);
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
        // Converts 300 dp to pixels for this screen, for example 600 px at a density of 2.0.
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
        container.post(new Runnable() {
            public void run() {
                container.setLayoutParams(params);
            }
        });
    }

    @Override
    public void onVRPlayerSwitched(String scene, Array parameters) {
        log("Swicthed scene to " + scene);
    }

    private void log(final String message) {
        // No log view is bound to this screen
        if (mTextView == null) {
            return;
        }
        // Posting keeps the text update on the view's UI thread whatever thread calls log; each
        // message is appended after the existing text with a trailing newline.
        mTextView.post(new Runnable() {
            public void run() {
                mTextView.setText(mTextView.getText() + message + "\n");
                mTextView.invalidate();
            }
        });
    }

    // Shows the interstitial as soon as it has loaded
    private void loadInterstitialAd(){
        // The ad placement id is read from a string resource.
        final InterstitialAd interstitialAd = new InterstitialAd(this, getString(R.string.fb_intrestial));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Loading is asynchronous, so show is only called here, after the ad has finished
                // loading.
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        // Called after setAdListener so the onAdLoaded callback that shows the ad is already
        // attached when loading finishes.
        interstitialAd.loadAd();
    }
}

/*
 * Shows one ad in a frameless, full-screen, transparent dialog fragment and drives it through the
 * AdState lifecycle. A VRPlayerFragment child is created with the view, and load asks it for the
 * ad either at once or, if the child has not yet reported itself created, later from
 * onVRPlayerFragmentCreated. Player callbacks move mStatus from Loading to Ready, Showing and
 * Completed. Every real change goes through updateStatus, which arms or stops a failure timer and
 * tells the listener. A timer that runs out forces Failed and then Completed on the main thread.
 */
package com.galvotra.vrkit;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Array;
import java.util.Timer;
import java.util.TimerTask;

public final class VRAdDialogFragment extends DialogFragment implements OnVRPlayerInteractionListener {

    private AdState                 mStatus     = AdState.None;

    private Timer                   mTimer      = null;
    private VRPlayerFragment        mPlayer     = null;
    private OnVRAdInteractionListener mListener = null;
    /**
     * Turns true once the child player reports itself created and never goes back to false; until
     * then load cannot call the player and leaves its request pending.
     */
    private Boolean                 mReady        = false;
    /**
     * False means a load request still has to be sent from onVRPlayerFragmentCreated; true means
     * it was sent or unload cancelled it.
     */
    private Boolean                 mLoaded     = false;
    /**
     * Stays -1 until load stores the ad space to request.
     */
    private Integer                 mAdSpaceID  = -1;

    public VRAdDialogFragment(){};

    /**
     * The arguments Bundle is empty; the ad space comes later through load.
     */
    public static VRAdDialogFragment newInstance() {
        VRAdDialogFragment newFragment = new VRAdDialogFragment();
        Bundle args = new Bundle();
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vrad, container, false);
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Marked not focusable so the hidden dialog does not take key focus from the host while
        // the ad loads; showAd makes it focusable.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // The player starts with its interface off while the dialog is hidden; showAd turns it on.
        mPlayer = VRPlayerFragment.newInstance();
        mPlayer.setInterface(Mode.OFF);

        // The commit runs later, so the player's view and its creation callback arrive after this
        // method returns, and load may already have run by then.
        getChildFragmentManager().beginTransaction().replace(R.id.vrplayer_fragment_container,mPlayer).commit();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // creating the dialog without a title bar
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog gets its content view, which the
        // base class sets after this returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Applied on each start, after the base class has shown the dialog, so every showing
            // fills the screen over a transparent background.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
    @Override
    public void onVRPlayerFragmentCreated() {
        // Picks up a load that came before the player existed, using the ad space that load
        // stored; a second creation callback does not load again because mLoaded is then true.
        mReady = true;
        if (!mLoaded){
            mPlayer.loadAd(mAdSpaceID);
            mLoaded = true;
        }
    }
    protected void load(OnVRAdInteractionListener listener, Integer adSpaceID){
        // The listener is replaced even when the status check below rejects the call, so a load
        // during Loading, Ready or Showing only redirects notifications and keeps the current ad.
        mListener   = listener;
        if (!(getStatus() == AdState.None || getStatus() == AdState.Completed || getStatus() == AdState.Failed))
            return;
        mAdSpaceID  = adSpaceID;

        // If the player is not ready, mLoaded false leaves the request to
        // onVRPlayerFragmentCreated; Loading is set either way, which arms the 15-second failure
        // timer.
        if (mReady){
            mPlayer.loadAd(mAdSpaceID);
            mLoaded = true;
        } else {
            mLoaded = false;
        }
        updateStatus(AdState.Loading);
    }

    protected void unload(){
        if (mPlayer != null)
            mPlayer.unload();
        // Setting mLoaded stops a later creation callback from starting a load after this unload.
        mLoaded         = true;
        if (getDialog() != null)
            if (getDialog().getWindow() != null)
                getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Completed is reported while the listener is still set, so the owner hears it before it
        // is dropped; if the status is already Completed nothing is sent.
        updateStatus(AdState.Completed);
        mListener   = null;
    }

    protected boolean showAd(Mode cardboard){
        // Only a Ready ad can be shown; otherwise nothing changes and false tells the caller not
        // to show the fragment. The status becomes Showing only when the player reports it
        // started.
        if (getStatus() == AdState.Ready) {
            if (getDialog() != null)
                if (getDialog().getWindow() != null)
                    getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            mPlayer.expand();
            mPlayer.setCardboard(cardboard);
            mPlayer.play();
            mPlayer.setInterface(Mode.ON);

            return true;
        } else {
            return false;
        }
    }

    protected AdState getStatus(){
        return mStatus;
    }

    private void updateStatus(AdState status){

        // A repeated status is ignored, so the listener hears each change once and a running timer
        // is not restarted. Each branch stops the current timer; Loading re-arms it for 15 seconds
        // and Showing for 5. The listener gets null as the ad, and VRAd passes itself on instead.
        if (status != mStatus) {
            mStatus = status;
            switch (mStatus)
            {
                case None: {
                    stopFailureChecker();
                } break;
                case Loading: {
                    stopFailureChecker();
                    startFailureChecker(15);
                } break;
                case Ready: {
                    stopFailureChecker();
                    if (mPlayer != null)
                        mPlayer.setIdle(Mode.ON);
                } break;
                case Showing: {
                    stopFailureChecker();
                    startFailureChecker(5);
                    if (mPlayer != null)
                        mPlayer.setIdle(Mode.OFF);
                } break;
                case Completed: {
                    stopFailureChecker();
                    if (mPlayer != null)
                        mPlayer.setIdle(Mode.ON);
                } break;
                case Failed: {
                    stopFailureChecker();
                } break;
                default: {

                } break;
            }
            if (mListener != null)
                mListener.onAdStatusChanged(null, mStatus);
        }
    }

    // Failure Handling
    private void startFailureChecker(Integer delay) {
        // Any running timer is replaced; stopFailureChecker leaves mTimer null, so a fresh Timer
        // is made each time, since a cancelled Timer takes no new tasks. The delay is in seconds,
        // so 15 becomes 15000 ms.
        stopFailureChecker();
        if (mTimer == null)
            mTimer = new Timer();

        final Timer timer = mTimer;
        mTimer.schedule(
            new TimerTask(){
                @Override
                public void run(){
                    // The failure is handed to the main thread, which alone changes the status, the
                    // timer and the player; a timer stopped or replaced meanwhile does nothing.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (mTimer == timer)
                                failureTimerFired();
                        }
                    });
                }
            }, delay*1000);

    }

    private void stopFailureChecker() {
        if (mTimer == null)
            return;

        mTimer.cancel();
        mTimer = null;
    }

    private void failureTimerFired() {
        // Failed is sent before Completed, so the listener sees both, in that order, and the
        // player ends idle.
        updateStatus(AdState.Failed);
        updateStatus(AdState.Completed);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // The player is unloaded whenever the dialog goes away, including the dismiss that VRAd
        // calls right after unload.
        if (mPlayer != null)
            mPlayer.unload();
    }

    // VRPlayer Callbacks
    public void onVRPlayerLoaded (Integer maxQuality,Quality q,Mode mode){
        // Each player callback checks the current status, so late events are ignored: a Loaded
        // that comes after the timeout has made the ad Completed does not bring Ready back.
        if (mStatus == AdState.Loading)
            updateStatus(AdState.Ready);
    }
    public void onVRPlayerStarted(){
        if (mStatus == AdState.Ready)
            updateStatus(AdState.Showing);
    }
    public void onVRPlayerPaused  (){
        // Pausing stops the watch, so a paused ad is not counted as failed; the next progress
        // event re-arms it.
        stopFailureChecker();
    }
    public void onVRPlayerEnded   (){
        if (mStatus == AdState.Showing)
            updateStatus(AdState.Completed);
    }
    public void onVRPlayerSkipped   (){
        if (mStatus == AdState.Showing)
            updateStatus(AdState.Completed);
    }
    public void onVRPlayerExpanded(){

    }
    public void onVRPlayerCollapsed(){
        // Runs the base class dismissal directly, not this class's override, then unloads the
        // player and reports Completed.
        super.onDismiss(getDialog());
        if (mPlayer != null)
            mPlayer.unload();
        updateStatus(AdState.Completed);
    }

    public void onVRPlayerSeekChanged     (Double seek){}
    public void onVRPlayerProgressChanged (Double progress){
        // Each progress update while Showing restarts the 5-second timer, so failure comes only
        // after 5 seconds without progress; for example, a last update at 10 s fires the timer at
        // 15 s.
        if (mStatus == AdState.Showing) {
            startFailureChecker(5);
        }
    }
    public void onVRPlayerVolumeChanged   (Double volume){}
    public void onVRPlayerDurationChanged (Double duration){}
    public void onVRPlayerBufferChanged   (Double buffered){}
    public void onVRPlayerQualityChanged  (Quality quality){}
    public void onVRPlayerCardboardChanged(Mode cardboard){}
    public void onVRPlayerLatitudeChanged(Double latitude){}
    public void onVRPlayerLongitudeChanged(Double longitude){}
    public void onVRPlayerSwitched(String event,Array args){}

}

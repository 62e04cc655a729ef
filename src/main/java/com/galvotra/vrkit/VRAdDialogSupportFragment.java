/*
 * Support-library counterpart of the platform dialog fragment, used when the ad is loaded for an
 * AppCompatActivity; it hosts a VRPlayerSupportFragment in a frameless, full-screen, transparent
 * dialog. load sends the ad request to the player at once, or keeps it until
 * onVRPlayerFragmentCreated if the child is not created yet. Player callbacks advance mStatus
 * through Loading, Ready, Showing and Completed, and updateStatus arms or stops the failure timer
 * and notifies the listener on each real change. When a timer runs out, the main thread reports
 * Failed and then Completed.
 */
package com.galvotra.vrkit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Array;
import java.util.Timer;
import java.util.TimerTask;

public final class VRAdDialogSupportFragment extends DialogFragment implements OnVRPlayerInteractionListener {

    private AdState                 mStatus     = AdState.None;
    private Timer                   mTimer      = null;
    private VRPlayerSupportFragment mPlayer     = null;
    private OnVRAdInteractionListener mListener = null;
    /**
     * Becomes true when the child player reports itself created and is never reset; before that,
     * load only records the request.
     */
    private Boolean                 mReady        = false;
    /**
     * False while a load request waits for the player's creation callback; true once it was sent
     * or unload cancelled it.
     */
    private Boolean                 mLoaded     = false;
    /**
     * Holds -1 until load supplies the ad space.
     */
    private Integer                 mAdSpaceID  = -1;

    public VRAdDialogSupportFragment(){};

    /**
     * Nothing is passed through the empty arguments Bundle; load delivers the ad space later.
     */
    public static VRAdDialogSupportFragment newInstance() {
        VRAdDialogSupportFragment newFragment = new VRAdDialogSupportFragment();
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

        // Not focusable, so the hidden dialog does not take key focus from the host while loading;
        // showAd makes it focusable.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Created with its interface off while the dialog is still hidden; showAd turns it on.
        mPlayer = VRPlayerSupportFragment.newInstance();
        mPlayer.setInterface(Mode.OFF);

        // The player is attached by a transaction that runs later, so its creation callback may
        // come after load has already been called.
        getChildFragmentManager().beginTransaction().replace(R.id.vrplayer_fragment_container,mPlayer).commit();

    }
    @Override
    public void onStart() {
        super.onStart();

        // Full screen with a transparent background, like the platform dialog. STYLE_NO_FRAME
        // already leaves out the title.
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Reapplied on every start, after the base class has shown the dialog, so the window
            // always fills the screen over a transparent background.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
    @Override
    public void onVRPlayerFragmentCreated() {
        // Sends a request that load could not send yet, with the stored ad space; once mLoaded is
        // true, another creation callback does nothing.
        mReady = true;
        if (!mLoaded) {
            mPlayer.loadAd(mAdSpaceID);
            mLoaded = true;
        }
    }
    protected void load(OnVRAdInteractionListener listener, Integer adSpaceID){
        // The listener is set before the status check, so a rejected call during Loading, Ready or
        // Showing still changes who gets notified but keeps the ad in progress.
        mListener   = listener;
        if (!(getStatus() == AdState.None || getStatus() == AdState.Completed || getStatus() == AdState.Failed))
            return;

        mAdSpaceID  = adSpaceID;

        // Without a ready player, mLoaded false defers the request to onVRPlayerFragmentCreated;
        // the status becomes Loading in both cases, starting the 15-second watch.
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
        // Marking the request handled keeps a creation callback that arrives after unload from
        // loading an ad.
        mLoaded         = true;
        if (getDialog() != null)
            if (getDialog().getWindow() != null)
                getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The listener still gets this Completed before it is cleared; a status that is already
        // Completed sends nothing.
        updateStatus(AdState.Completed);
        mListener   = null;
    }

    protected boolean showAd(Mode cardboard){
        // Showing is allowed only from Ready; in any other state false tells VRAd not to show the
        // fragment. Clearing not-focusable lets the dialog take input, and the status moves to
        // Showing only when the player reports it started.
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

        // Setting the same status again does nothing, so no duplicate notice is sent and no timer
        // is restarted. Every branch first stops the timer; Loading then arms 15 seconds and
        // Showing 5. The null ad argument is replaced by VRAd with itself.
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
        // A new Timer is built on each call, because stopFailureChecker nulls mTimer and a
        // cancelled Timer accepts no tasks. The delay counts seconds, so 5 becomes 5000 ms.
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
        // The listener gets Failed and then Completed, in that order, and the player is left idle.
        updateStatus(AdState.Failed);
        updateStatus(AdState.Completed);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismissing the dialog always unloads the player, even after unload has already done so.
        if (mPlayer != null)
            mPlayer.unload();
    }

    // VRPlayer Callbacks
    public void onVRPlayerLoaded (Integer maxQuality,Quality q,Mode mode){
        // Callbacks act only from the expected status, so an event arriving after a timeout or
        // unload has made the ad Completed changes nothing.
        if (mStatus == AdState.Loading)
            updateStatus(AdState.Ready);
    }
    public void onVRPlayerStarted(){
        if (mStatus == AdState.Ready)
            updateStatus(AdState.Showing);
    }
    public void onVRPlayerPaused  (){
        // A paused ad stops the watch and is not declared failed; progress after the pause re-arms
        // it.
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
        // Invokes the base class dismissal rather than this class's override, then unloads the
        // player and reports Completed.
        super.onDismiss(getDialog());
        if (mPlayer != null)
            mPlayer.unload();
        updateStatus(AdState.Completed);
    }

    public void onVRPlayerSeekChanged     (Double seek){}
    public void onVRPlayerProgressChanged (Double progress){
        // Each progress report while Showing restarts the 5-second watch; with the last report at
        // 20 s, failure is declared at 25 s.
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

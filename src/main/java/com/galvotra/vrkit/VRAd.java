package com.galvotra.vrkit;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/**
 * Wraps one ad space. It holds either a platform Activity or an AppCompatActivity at a time,
 * because each loadAd overload unloads the other one's ad and clears it. That choice decides
 * which fragment path show() and onFinishReading use.
 */
public final class VRAd implements IQRReaderCallback, OnVRAdInteractionListener {
    private Integer                     mAdSpaceID = null;
    private VRAdDialogFragment          mDialogFragment = null;
    private VRAdDialogSupportFragment   mDialogSupportFragment = null;
    private OnVRAdInteractionListener   mListener = null;
    private AdState                     mLastState = AdState.None;
    private Activity                    mActivity;
    private AppCompatActivity           mAppCompatActivity;
    private Mode                        cardboardMode;

    public VRAd(Integer adSpaceID) {
        this(adSpaceID, null);
    }

    public VRAd(Integer adSpaceID, OnVRAdInteractionListener interactionListener) {

        mListener = interactionListener;
        mAdSpaceID = adSpaceID;
    }

    @Override
    public void onAdStatusChanged(VRAd vrAd, final AdState adState) {
        // The state is recorded before anything is posted. The teardown, which a Completed ad
        // needs with or without a listener, and the listener call are posted to the main looper.
        mLastState = adState;
        if (mListener != null || adState == AdState.Completed) {
            final OnVRAdInteractionListener  listener = mListener;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // On Completed the fragment is hidden, unloaded, dismissed and dropped. After
                    // that, show() returns early until loadAd runs again.
                    // A Completed that a later loadAd has overtaken leaves the new ad alone.
                    if (adState == AdState.Completed && mLastState == AdState.Completed){
                        if (mAppCompatActivity != null) {
                            if (!mAppCompatActivity.isDestroyed() && !mAppCompatActivity.isFinishing())
                                mAppCompatActivity.getSupportFragmentManager().beginTransaction().hide(mDialogSupportFragment).commit();
                            if (mDialogSupportFragment != null)
                                mDialogSupportFragment.unload();
                            if (mDialogSupportFragment != null)
                                mDialogSupportFragment.dismiss();
                            mDialogSupportFragment = null;
                        } else if (mActivity != null) {
                            if (!mActivity.isDestroyed() && !mActivity.isFinishing())
                                mActivity.getFragmentManager().beginTransaction().hide(mDialogFragment).commit();
                            if (mDialogFragment != null)
                                mDialogFragment.unload();
                            if (mDialogFragment != null)
                                mDialogFragment.dismiss();
                            mDialogFragment = null;
                        }
                    }
                    // Fragments report a null VRAd, so the listener receives this instance
                    // instead.
                    if (listener != null)
                        listener.onAdStatusChanged(VRAd.this, adState);
                }
            });
        }
    }

    /**
     * Completely unload the current ad and retrieve a new one.
     */
public void loadAd(Activity activity){
    // A finishing or destroyed activity leaves the current ad and state untouched.
    if (activity.isFinishing() || activity.isDestroyed()) return;

    // Any previous platform fragment is torn down before it is replaced, so only one is registered
    // under the tag.
    if (mDialogFragment != null){
        if (!mActivity.isDestroyed() && !mActivity.isFinishing())
            mActivity.getFragmentManager().beginTransaction().hide(mDialogFragment).commit();
        mDialogFragment.unload();
        mDialogFragment.dismiss();
        mDialogFragment = null;
    }
    // An ad loaded through the other overload goes too, so no fragment outlives its activity.
    unloadAd();
    mActivity = activity;
    // Clearing this makes show() and onFinishReading take the platform fragment path.
    mAppCompatActivity = null;
    mDialogFragment = VRAdDialogFragment.newInstance();
    // The fragment is added hidden so its view and player are built during loading, and show()
    // only reveals it. The commit is asynchronous, so load() may run before the player exists. In
    // that case the fragment defers the player load until onVRPlayerFragmentCreated.
    mActivity.getFragmentManager().beginTransaction().add(mDialogFragment,"VRAD_DIALOG").hide(mDialogFragment).commit();
    mDialogFragment.load(this,mAdSpaceID);
}
    public void loadAd(AppCompatActivity activity){
        if (activity.isFinishing() || activity.isDestroyed()) return;

        if (mDialogSupportFragment != null){
            if (!mAppCompatActivity.isDestroyed() && !mAppCompatActivity.isFinishing())
                mAppCompatActivity.getSupportFragmentManager().beginTransaction().hide(mDialogSupportFragment).commit();
            mDialogSupportFragment.unload();
            mDialogSupportFragment.dismiss();
            mDialogSupportFragment = null;
        }
        unloadAd();
        // Clearing mActivity makes show() and onFinishReading take the support fragment path.
        mAppCompatActivity = activity;
        mActivity = null;
        mDialogSupportFragment = VRAdDialogSupportFragment.newInstance();
        mAppCompatActivity.getSupportFragmentManager().beginTransaction().add(mDialogSupportFragment,"VRAD_DIALOG").hide(mDialogSupportFragment).commit();
        mDialogSupportFragment.load(this,mAdSpaceID);
    }
    /**
     * Unloads and dismisses whichever fragment exists and forgets the activity. Afterwards show()
     * returns early.
     */
    public void unloadAd(){

        if (mDialogFragment != null)
            mDialogFragment.unload();
        if (mDialogFragment != null)
            mDialogFragment.dismiss();
        if (mDialogSupportFragment != null)
            mDialogSupportFragment.unload();
        if (mDialogSupportFragment != null)
            mDialogSupportFragment.dismiss();
        mDialogFragment = null;
        mDialogSupportFragment = null;
        mActivity = null;
        mAppCompatActivity = null;
    }

    /**
     * Assuming the ad has been loaded, displays the VRAd.
     */
    public void show() {
        show(Mode.OFF);
    }

    /**
     * Assuming the ad has been loaded, displays the VRAd with the given cardboard mode.
     */
    public void show(Mode cb) {
        cardboardMode = cb;
        // A cleared fragment means the ad completed or was unloaded, so there is nothing to show.
        if  (mActivity != null && mDialogFragment == null)
            return;
        if  (mAppCompatActivity != null && mDialogSupportFragment == null)
            return;
        // nothing has been loaded
        if  (mActivity == null && mAppCompatActivity == null)
            return;

        Log.d("DEVICE_PARAMS","Loading CardBoardDevice Configuration");

        // The cardboard device configuration is re-read from the local file before every show.
        CardBoardDeviceConfiguration.getInstance().updateFromLocalFile();

        if (mAppCompatActivity != null) {
            // The dialog is revealed only when showAd accepts, which happens only in the Ready
            // state.
            if (mDialogSupportFragment.showAd(cb))
                mAppCompatActivity.getSupportFragmentManager().beginTransaction().show(mDialogSupportFragment).commit();

        } else {
            if (mDialogFragment.showAd(cb))
                mActivity.getFragmentManager().beginTransaction().show(mDialogFragment).commit();

        }
    }

    @Override
    public void onFinishReading(Object result) {
        // The result must be a non-null Boolean, otherwise the cast throws. The cardboard mode
        // comes from the field, not from an argument.
        if ((Boolean)result) {
            if (mAppCompatActivity != null) {
                if (mDialogSupportFragment.showAd(cardboardMode))
                    mAppCompatActivity.getSupportFragmentManager().beginTransaction().show(mDialogSupportFragment).commit();

            } else {
                if (mDialogFragment.showAd(cardboardMode))
                    mActivity.getFragmentManager().beginTransaction().show(mDialogFragment).commit();

            }
        }
    }

    /**
     * This is the last status a fragment reported. It starts as None.
     */
    public AdState getState() {
        return mLastState;
    }

    public boolean isLoading() {
        return mLastState == AdState.Loading;
    }

    public boolean isLoaded() {
        return mLastState == AdState.Ready;
    }

    public boolean isCompleted() {
        return mLastState == AdState.Completed;
    }

    public boolean isFailed() {
        return mLastState == AdState.Failed;
    }

    public boolean isShowing() {
        return mLastState == AdState.Showing;
    }
}

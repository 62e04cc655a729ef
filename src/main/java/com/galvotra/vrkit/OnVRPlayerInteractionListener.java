package com.galvotra.vrkit;

import java.io.Serializable;
import java.lang.reflect.Array;

/**
 * Extends Serializable, though launch hands the caller's own implementation to the fullscreen
 * player instead of an Intent extra, so the events reach the caller and not a copy.
 */
public interface OnVRPlayerInteractionListener extends Serializable {
    void onVRPlayerFragmentCreated();
    void onVRPlayerLoaded(Integer maxQuality, Quality quality, Mode cardboard);
    void onVRPlayerStarted();
    void onVRPlayerPaused();
    void onVRPlayerEnded();
    void onVRPlayerSkipped();
    void onVRPlayerDurationChanged(Double val);
    void onVRPlayerProgressChanged(Double val);
    void onVRPlayerBufferChanged(Double val);
    void onVRPlayerSeekChanged(Double val);
    void onVRPlayerCardboardChanged(Mode val);
    void onVRPlayerVolumeChanged(Double val);
    void onVRPlayerQualityChanged(Quality val);
    void onVRPlayerExpanded();
    void onVRPlayerCollapsed();
    void onVRPlayerLatitudeChanged(Double val);
    void onVRPlayerLongitudeChanged(Double val);
    void onVRPlayerSwitched(String action, Array paramsRest);
}

/*
 * Callback through which a VRAd reports each change of its AdState.
 */
package com.galvotra.vrkit;

public interface OnVRAdInteractionListener {
    void onAdStatusChanged(VRAd ad, AdState state);
}

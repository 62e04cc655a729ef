// A plain stand-in for the interstitial ad service's client, which is not rebuilt here: the
// members that the demo uses, and no ad server behind them.
package com.facebook.ads;

/**
 * Empty here, unlike the SDK's Ad, which declares methods such as destroy.
 */
public interface Ad {
}

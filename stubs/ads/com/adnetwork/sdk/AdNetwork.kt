// Stand-in for the ad network SDK (loading and showing ads needs the network's servers, which are not here):
// an ad loads at once and, when shown, opens, rewards (rewarded format only) and closes at once.
package com.adnetwork.sdk

enum class AdFormat { INTERSTITIAL, REWARDED }

interface AdShowCallback {
    fun onAdOpened()
    fun onUserEarnedReward()
    fun onAdClosed()
}

class Ad(val adUnitId: String, val format: AdFormat) {
    fun show(callback: AdShowCallback) {
        callback.onAdOpened()
        if (format == AdFormat.REWARDED) callback.onUserEarnedReward()
        callback.onAdClosed()
    }
}

object AdNetwork {
    fun load(adUnitId: String, format: AdFormat, onLoaded: (Ad) -> Unit) = onLoaded(Ad(adUnitId, format))
}

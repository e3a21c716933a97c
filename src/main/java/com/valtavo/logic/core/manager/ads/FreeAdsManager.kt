/*
 * A singleton created on the first getInstance call. It reads the enabled and rewarded position
 * keys from resources and starts a load for every enabled position. showAd builds a cold
 * Observable, subscribed on the main thread, that takes the position's cached ad out of the map,
 * shows it and turns the ad network callbacks into steps. Around the show it posts
 * MessageAdShowOrHide SHOW and HIDE on EventBus. Closing an ad starts the next load for that
 * position, so the cache refills without the caller's help.
 */
package com.valtavo.logic.core.manager.ads

import com.adnetwork.sdk.Ad
import com.adnetwork.sdk.AdFormat
import com.adnetwork.sdk.AdNetwork
import com.adnetwork.sdk.AdShowCallback
import com.norroro.shield.wifi.R
import com.valtavo.logic.core.application.ADFreeBaseApplication
import com.valtavo.logic.core.bean.ads.enums.AdPosition
import com.valtavo.logic.core.bean.ads.enums.AdShowStep
import com.valtavo.logic.core.bean.event.MessageAdShowOrHide
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.concurrent.ConcurrentHashMap
import org.greenrobot.eventbus.EventBus

/**
 * Shows the ad of a position through the ad network and reports its steps: (START_SHOW, null),
 * for rewarded positions (REWARD_EARNED, true), then (FINISH_SHOW, completed) where completed is
 * whether the reward was earned (always true for a non-rewarded ad). One ad per enabled position
 * is kept loaded; a shown ad is replaced by a new load when it closes.
 */
class FreeAdsManager private constructor() {

    class PositionConfig(private val enabled: Set<AdPosition>, private val rewarded: Set<AdPosition>) {
        fun isEnabled(position: AdPosition): Boolean = position in enabled
        fun isRewarded(position: AdPosition): Boolean = position in rewarded
    }

    class AdsConfig(private val positionConfig: PositionConfig) {
        fun getPositionConfig(): PositionConfig = positionConfig
    }

    /**
     * positions drops unknown keys from either resource array. A position that is rewarded but not
     * enabled is never loaded or shown.
     */
    private val adsConfig: AdsConfig = ADFreeBaseApplication.app.resources.let {
        AdsConfig(PositionConfig(positions(it.getStringArray(R.array.ads_enabled_positions)),
            positions(it.getStringArray(R.array.ads_rewarded_positions))))
    }
    /**
     * The ad network's load callback writes this map and the show reads it on the main thread, so
     * it is a concurrent map; it holds at most one ad per position.
     */
    private val adCache = ConcurrentHashMap<AdPosition, Ad>()

    init {
        AdPosition.values().filter { adsConfig.getPositionConfig().isEnabled(it) }.forEach { load(it) }
    }

    fun getAdsConfig(): AdsConfig = adsConfig

    fun isAdCacheEmpty(position: AdPosition): Boolean = !adCache.containsKey(position)

    /**
     * loadIfEmpty: when no ad of the position is loaded, load one now; without it the show fails at once.
     */
    fun showAd(position: AdPosition, loadIfEmpty: Boolean): Observable<Pair<AdShowStep, Any?>> {
        return Observable.create { emitter: ObservableEmitter<Pair<AdShowStep, Any?>> ->
            if (!adsConfig.getPositionConfig().isEnabled(position)) {
                emitter.onError(IllegalStateException("ad position ${position.key} is disabled"))
                return@create
            }
            // Starts a load only when nothing is cached; the show goes on only if an ad is in the
            // cache by the time of the remove below.
            if (loadIfEmpty && isAdCacheEmpty(position)) {
                load(position)
            }
            // Because the ad is removed rather than read, each loaded ad is shown once and two
            // concurrent shows cannot get the same ad.
            val ad = adCache.remove(position)
            if (ad == null) {
                emitter.onError(IllegalStateException("ad position ${position.key} has no loaded ad"))
                return@create
            }
            // Captured by the callback so the finish step knows whether the reward came before the
            // close.
            var rewardEarned = false
            ad.show(object : AdShowCallback {
                override fun onAdOpened() {
                    post(ad, MessageAdShowOrHide.AdShowType.SHOW)
                    emitter.onNext(Pair(AdShowStep.START_SHOW, null))
                }

                override fun onUserEarnedReward() {
                    rewardEarned = true
                    emitter.onNext(Pair(AdShowStep.REWARD_EARNED, true))
                }

                override fun onAdClosed() {
                    post(ad, MessageAdShowOrHide.AdShowType.HIDE)
                    load(position)
                    // Completed is true when the reward was earned or the ad is not rewarded; e.g.
                    // a rewarded ad closed early gives (FINISH_SHOW, false), while an interstitial
                    // gives (FINISH_SHOW, true).
                    emitter.onNext(Pair(AdShowStep.FINISH_SHOW, rewardEarned || ad.format != AdFormat.REWARDED))
                    emitter.onComplete()
                }
            })
        }.subscribeOn(AndroidSchedulers.mainThread())
    }

    private fun post(ad: Ad, type: MessageAdShowOrHide.AdShowType) {
        EventBus.getDefault().post(MessageAdShowOrHide(MessageAdShowOrHide.AdShowData(ad.adUnitId), type))
    }

    private fun load(position: AdPosition) {
        // The rewarded array fixes the format per position, so a position always loads the same
        // kind of ad.
        val format = if (adsConfig.getPositionConfig().isRewarded(position)) AdFormat.REWARDED else AdFormat.INTERSTITIAL
        AdNetwork.load(position.key, format) { adCache[position] = it }
    }

    companion object {
        /**
         * lazy makes creation synchronized and first-use only, and creation also starts the first
         * loads.
         */
        private val sInstance: FreeAdsManager by lazy { FreeAdsManager() }

        @JvmStatic
        fun getInstance(): FreeAdsManager = sInstance

        private fun positions(keys: Array<String>): Set<AdPosition> = keys.mapNotNull { AdPosition.fromKey(it) }.toSet()
    }
}

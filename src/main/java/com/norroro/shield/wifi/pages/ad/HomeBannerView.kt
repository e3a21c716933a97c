/*
 * A frame holding a centered text view that shows or hides itself according to the ad stream
 * FreeAdsManager returns for MAIN_DOWN. refresh replaces any running ad subscription and binds the
 * new one to an attached AutoDisposable. pause and resume defer a refresh, and destroy drops the
 * subscription. onMeasure caps the height whenever maxHeight is set.
 */
package com.norroro.shield.wifi.pages.ad

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.norroro.shield.wifi.R
import com.valtavo.logic.core.bean.ads.enums.AdPosition
import com.valtavo.logic.core.bean.ads.enums.AdShowStep
import com.valtavo.logic.core.manager.ads.FreeAdsManager
import com.valtavo.logic.core.pages.base.AutoDisposable
import core.ui.base.bind
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

/**
 * The home screen's banner slot. refresh shows the banner position's ad and the view stays visible
 * while that ad was shown; a failed show hides it. Refreshes asked for while paused wait for resume.
 */
class HomeBannerView : FrameLayout {
    /**
     * Optional; when it is set, each new ad subscription is passed to bind with it.
     */
    private var autoDisposable: AutoDisposable? = null
    private var adDisposable: Disposable? = null
    private var maxHeight = 0
    private var paused = false
    /**
     * Set by refresh while paused; several refreshes made while paused collapse into one on
     * resume.
     */
    private var refreshPending = false
    private val adView = TextView(context)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        adView.gravity = Gravity.CENTER
        adView.text = context.getString(R.string.home_banner_ad)
        addView(adView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Starts hidden; only a START_SHOW step makes it visible.
        visibility = GONE
    }

    fun attach(autoDisposable: AutoDisposable) {
        this.autoDisposable = autoDisposable
    }

    fun refresh() {
        if (paused) {
            refreshPending = true
            return
        }
        // Disposing the previous subscription first means only one ad request's steps drive
        // visibility.
        adDisposable?.dispose()
        // Steps are handled on the main thread because they change visibility, and an error from
        // the stream hides the view.
        adDisposable = FreeAdsManager.getInstance().showAd(AdPosition.MAIN_DOWN, false)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onAdStep(it) }, { visibility = GONE })
        autoDisposable?.let { adDisposable?.bind(it) }
    }

    private fun onAdStep(step: Pair<AdShowStep, Any?>) {
        when (step.first) {
            AdShowStep.START_SHOW -> visibility = VISIBLE
            // The FINISH_SHOW payload must be exactly true to keep the banner; false, null or any
            // other value hides it.
            AdShowStep.FINISH_SHOW -> if (step.second != true) visibility = GONE
            else -> {}
        }
    }

    /**
     * The banner is never measured taller than height (0 lifts the cap).
     */
    fun setMaxHeight(height: Int) {
        // An unchanged height returns early, which avoids a needless layout pass.
        if (maxHeight == height) return
        maxHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        if (maxHeight > 0) {
            val size = MeasureSpec.getSize(heightMeasureSpec)
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            // With maxHeight 200, UNSPECIFIED or EXACTLY 300 becomes AT_MOST 200, while AT_MOST
            // 150 or EXACTLY 120 passes through unchanged.
            heightSpec = if (mode == MeasureSpec.UNSPECIFIED || size > maxHeight) {
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
            } else heightMeasureSpec
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
        if (refreshPending) {
            refreshPending = false
            refresh()
        }
    }

    fun destroy() {
        // Cancels only the current ad subscription; a later refresh can start a new one.
        adDisposable?.dispose()
        adDisposable = null
    }
}

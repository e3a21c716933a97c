/*
 * Each emitted pair is appended as the position key, the step and its value; e.g. a rewarded ad
 * closed before its reward prints FINISH_SHOW false. Subscriptions live in a CompositeDisposable
 * that onDestroy clears.
 */
package com.valtavo.logic.core.pages.adtest

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.norroro.shield.wifi.R
import com.valtavo.logic.core.bean.ads.enums.AdPosition
import com.valtavo.logic.core.manager.ads.FreeAdsManager
import io.reactivex.rxjava3.disposables.CompositeDisposable

// Debug page: one button per ad position; each shows the position's ad and lists the steps it reports.
class AdTestActivity : AppCompatActivity() {

    private val disposables = CompositeDisposable()
    private lateinit var steps: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad_test)
        steps = findViewById(R.id.ad_test_steps)
        val list = findViewById<LinearLayout>(R.id.ad_test_positions)
        // Buttons cover every position, including disabled ones, whose show ends at once with an
        // error.
        AdPosition.values().forEach { position ->
            val button = Button(this)
            button.text = position.key
            button.setOnClickListener { showAd(position) }
            list.addView(button)
        }
    }

    private fun showAd(position: AdPosition) {
        // Loading is allowed when the cache is empty. Subscribing starts the show, because the
        // Observable is cold.
        disposables.add(FreeAdsManager.getInstance().showAd(position, true).subscribe({
            steps.append("${position.key}: ${it.first} ${it.second}\n")
        }, {
            steps.append("${position.key}: error ${it.message}\n")
        }))
    }

    override fun onDestroy() {
        // Disposes the pending shows so their callbacks no longer append to this page's view.
        disposables.clear()
        super.onDestroy()
    }
}

/*
 * Maps initFragment to initPage, so a home page builds itself once in onCreate after the layout is
 * set. onPageResume runs after every super.onResume.
 */
package com.valtavo.logic.core.pages.home

import android.os.Bundle
import androidx.core.view.WindowCompat
import com.valtavo.logic.core.pages.base.BaseSwipeBackActivity

/**
 * Base of the home page: [initPage] builds it, [onPageResume] runs on every resume.
 */
open class HomeBaseActivity : BaseSwipeBackActivity() {

    open fun initPage(savedInstanceState: Bundle?) {}

    open fun onPageResume() {}

    override fun initFragment(savedInstanceState: Bundle?) {
        initPage(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        onPageResume()
    }

    /**
     * With the status view hidden the page is laid out under the status bar; shown, it is laid out
     * below it.
     */
    fun setStatusViewVisibility(visible: Boolean) {
        // true insets the content below the system bars; false draws it edge to edge.
        WindowCompat.setDecorFitsSystemWindows(window, visible)
    }
}

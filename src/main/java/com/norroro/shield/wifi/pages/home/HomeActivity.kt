/*
 * Hosts one HomeFragment in the fl_root_layout container and passes resume and new-intent calls on
 * to it. initPage first reuses a fragment the fragment manager already holds in that container,
 * and adds a new one only when none is found.
 */
package com.norroro.shield.wifi.pages.home

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.norroro.shield.wifi.R
import com.valtavo.logic.core.pages.home.HomeBaseActivity
import app.home.HomeFragment
import app.core.base.common.util.AppLogger
import modules.core.logic.base.utils.FragmentUtils

class HomeActivity : HomeBaseActivity() {
    private var homeFragment: HomeFragment? = null
    override fun initPage(savedInstanceState: Bundle?) {
        setStatusViewVisibility(false)
        // Looking the fragment up first means a HomeFragment restored from savedInstanceState is
        // reused instead of a second one being stacked in the same container.
        homeFragment = supportFragmentManager.findFragmentById(R.id.fl_root_layout) as? HomeFragment
        AppLogger.log("HomeActivity", "load HomeFragment")
        if (homeFragment == null) {
            val newOne = HomeFragment()
            FragmentUtils.addFragment(
                supportFragmentManager,
                fragment = newOne,
                containerViewId = R.id.fl_root_layout
            )
            homeFragment = newOne
        }
    }

    override fun onPageResume() {
        super.onPageResume()
        // Both forwards use ?. and do nothing while homeFragment is still null.
        homeFragment?.resetProxy()
    }

    override fun handleNewIntent(intent: Intent?) {
        super.handleNewIntent(intent)
        homeFragment?.onNewIntent(intent)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_main_shield
    }

}

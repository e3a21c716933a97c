/*
 * Hosts NotifyFragment in the shared shield layout; initFragment looks for one already in the root
 * container and creates and adds a new one only when none is found.
 */
package com.norroro.shield.wifi.pages.notify

import android.os.Bundle
import com.norroro.shield.wifi.R
import com.valtavo.logic.core.pages.base.BaseSwipeBackActivity
import modules.shield.app.ui.pages.notify.NotifyFragment
import app.core.base.common.util.LogRecorder
import modules.core.logic.base.utils.FragmentUtils

class NotifyActivity : BaseSwipeBackActivity(){
    private var contentFragment: NotifyFragment? = null
    override fun getLayoutId(): Int? {
        return R.layout.activity_main_shield
    }

    override fun initFragment(savedInstanceState : Bundle?) {
        // The as? cast gives null when the container holds another fragment type, and that case
        // also adds a new NotifyFragment.
        contentFragment = supportFragmentManager.findFragmentById(R.id.fl_root_layout) as? NotifyFragment
        LogRecorder.record("load NotifyFragment")
        if (contentFragment ==null){
            val fragment = NotifyFragment()
            FragmentUtils.addFragment(supportFragmentManager, fragment, R.id.fl_root_layout)
            contentFragment = fragment
        }
    }

}

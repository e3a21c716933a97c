/*
 * Shows the log viewer by placing a ShowLogMsgFragment in the root container of the shared shield
 * layout, adding it only when the container does not already hold one.
 */
package com.norroro.shield.wifi.pages.log

import android.os.Bundle
import com.norroro.shield.wifi.R
import com.valtavo.logic.core.pages.base.BaseSwipeBackActivity
import modules.shield.app.ui.pages.log.ShowLogMsgFragment
import app.core.base.common.util.LogRecorder
import modules.core.logic.base.utils.FragmentUtils

/**
 * 查看日志
 */
class ShowLogMsgActivity : BaseSwipeBackActivity() {
    private var contentFragment: ShowLogMsgFragment? = null
    override fun getLayoutId(): Int? {
        return R.layout.activity_main_shield
    }

    override fun initFragment(savedInstanceState : Bundle?) {
        // Reusing the restored fragment keeps recreation from stacking a duplicate; the load is
        // logged either way.
        contentFragment = supportFragmentManager.findFragmentById(R.id.fl_root_layout) as? ShowLogMsgFragment
        LogRecorder.record("load ShowLogMsgFragment")
        if (contentFragment ==null){
            val fragment = ShowLogMsgFragment()
            FragmentUtils.addFragment(supportFragmentManager, fragment, R.id.fl_root_layout)
            contentFragment = fragment
        }
    }
}

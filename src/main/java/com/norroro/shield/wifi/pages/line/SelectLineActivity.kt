/*
 * Hosts the server line picker. The activity supplies the shared shield layout, places a
 * SelectLineFragment in its root container and forwards new intents to that fragment. The toolbar
 * home button leaves for HomeActivity in a fresh task.
 */
package com.norroro.shield.wifi.pages.line

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.norroro.shield.wifi.R
import com.norroro.shield.wifi.pages.home.HomeActivity
import com.valtavo.logic.core.pages.base.BaseSwipeBackActivity
import app.ui.selectline.SelectLineFragment
import app.core.base.common.util.LogRecorder
import modules.core.logic.base.utils.FragmentUtils

/**
 * 选择服务器进入此页面
 */
class SelectLineActivity :BaseSwipeBackActivity(){
    var contentFragment: SelectLineFragment? = null
    override fun getLayoutId(): Int? {
        return R.layout.activity_main_shield
    }

    override fun initFragment(savedInstanceState : Bundle?) {
        // A fragment already in the container, as after recreation, is reused instead of a second
        // copy being added.
        contentFragment = supportFragmentManager.findFragmentById(R.id.fl_root_layout) as? SelectLineFragment
        LogRecorder.record("load SelectLineFragment")
        if (contentFragment ==null){
            val fragment = SelectLineFragment()
            FragmentUtils.addFragment(supportFragmentManager, fragment, R.id.fl_root_layout)
            contentFragment = fragment
        }
    }
    override fun handleNewIntent(intent: Intent?) {
        super.handleNewIntent(intent)
        // If no fragment has been attached yet, the intent is dropped here.
        contentFragment?.onNewIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home->{
                val homeIntent = Intent(this, HomeActivity::class.java)
                // NEW_TASK with CLEAR_TASK clears the current task, so HomeActivity starts as its
                // new root.
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                homeIntent.resolveActivity(getPackageManager())?.let {
                    try {
                        startActivity(homeIntent)
                    } catch (e: Exception) {
                        LogRecorder.record("startActivity Unexpected Exception caught: $e")
                    }

                }
            }
        }
        // The base result is returned even after the home navigation above.
        return super.onOptionsItemSelected(item)
    }
}

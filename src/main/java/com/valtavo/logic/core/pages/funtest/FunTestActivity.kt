/*
 * One button starts TestProcessService with a plain startService, not in the foreground; each tap
 * sends another start command to the same service.
 */
package com.valtavo.logic.core.pages.funtest

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.norroro.shield.wifi.R
import com.valtavo.logic.core.proxy.TestProcessService

// Debug page: starts TestProcessService, which starts the VPN.
class FunTestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fun_test)
        findViewById<Button>(R.id.fun_test_start_service).setOnClickListener {
            startService(Intent(this, TestProcessService::class.java))
        }
    }
}

/*
 * Shows a splash layout for 1200 ms, then opens MainActivity and finishes itself, or moves on at
 * once if the layout fails to load.
 */
package com.dorletix.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class SplashActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Makes goToMain act only once, whether it is reached through the failure path or the delayed
     * post.
     */
    private var movedOn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_splash)
        } catch (e: Exception) {
            goToMain(); return
        }
        try { EdgeToEdge.hideSystemBars(this) } catch (e: Exception) {}
        handler.postDelayed({ goToMain() }, 1200)
    }

    private fun goToMain() {
        if (movedOn) return
        movedOn = true
        try {
            startActivity(Intent(this, MainActivity::class.java))
        } catch (e: Exception) {}
        try { finish() } catch (e: Exception) {}
    }

    override fun onDestroy() {
        // Removes the pending delayed goToMain so it cannot run after this activity has been
        // destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}

package com.dorletix.app

import android.app.Activity
import android.view.View
import android.view.WindowInsets

/** Tampilan layar penuh: konten di bawah bilah sistem, diberi jarak sebesar bilahnya. */
object EdgeToEdge {

    fun apply(activity: Activity) {
        activity.window.setDecorFitsSystemWindows(false)
        val content = activity.findViewById<View>(android.R.id.content)
        content.setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        content.requestApplyInsets()
    }

    /** Sembunyikan bilah status dan navigasi (dipakai splash). */
    fun hideSystemBars(activity: Activity) {
        activity.window.insetsController?.hide(WindowInsets.Type.systemBars())
    }
}

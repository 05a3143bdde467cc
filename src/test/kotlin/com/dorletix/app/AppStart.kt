/*
 * Runs under Robolectric with native graphics so views really draw into bitmaps. The launcher
 * intent from the manifest, the splash's own delayed start and the main looper's clock drive the
 * run. As a result it follows whatever the manifest and the splash code do, with no screen named
 * in advance.
 */
package com.dorletix.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of a start (not a test; `mvn -q test -Dtest=AppStart`): opens the launcher
 * activity the manifest names, lets the splash pass, prints the next screen's texts and writes a
 * picture of each screen under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Fails at once if the manifest declares no launcher activity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = open(launcher)
        picture(splash, "splash")
        // MainFlowTest shows the splash still open at 1100 ms and finishing by 1300 ms, so 1200 ms
        // lands past its delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        val screen = open(shadowOf(splash).nextStartedActivity)
        println("== ${screen.javaClass.simpleName}")
        printTexts(screen.window.decorView)
        picture(screen, "main")
    }

    private fun open(intent: Intent) =
        launch(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)

    private fun printTexts(v: View) {
        // Gone and invisible views are skipped together with their whole subtree.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotEmpty()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }

    private fun picture(activity: Activity, name: String) {
        val view = activity.window.decorView
        // The size is raised to at least 1 because a bitmap cannot have zero width or height, as
        // with a view not yet laid out.
        val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // The path is relative, so the run must start in a directory that holds target/.
        File("target/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/$name.png")
    }
}

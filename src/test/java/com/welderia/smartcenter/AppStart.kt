/*
 * Walks the app's screens under Robolectric with native graphics. It starts at SplashActivity,
 * draws each activity into a 1080×1920 bitmap and saves it as a numbered PNG. After each shot it
 * idles the main looper for three seconds and then builds whatever activity was started, stopping
 * when none was.
 */
package com.welderia.smartcenter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.welderia.smartcenter.presentation.SplashActivity
import com.welderia.smartcenter.testing.StandIns
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: with the stand-ins running, starts the app from the launcher the
 * manifest names (TheApp, then SplashActivity), follows each screen it opens and writes a PNG of each
 * under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * The path is relative to the working directory, and the directory is created when the test
     * instance is built.
     */
    private val dir = File("target/screens").apply { mkdirs() }
    private var count = 0

    private fun shoot(activity: Activity) {
        // Lets work posted to the main thread run for half a second before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val view: View = activity.window.decorView
        // Every screen is measured and laid out at a fixed 1080×1920, so every PNG has the same
        // size.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The counter gives names such as 01-SplashActivity.png, in the order the screens were
        // reached.
        val file = File(dir, "%02d-%s.png".format(++count, activity.javaClass.simpleName))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
    }

    @Test
    fun start() {
        StandIns.start()
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shoot(activity)
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            // If no activity has been started after three idle seconds, the walk ends.
            val next: Intent = shadowOf(activity).nextStartedActivity ?: break
            // The activity is built with the started Intent, so it gets that Intent's extras.
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
                .setup().get()
            shoot(activity)
        }
    }
}

/*
 * Runs a cold start for looking at rather than checking. It builds the splash, lets its timer
 * fire, rebuilds whichever activity it launched from the very intent it sent, and renders that
 * window into a bitmap. Nothing is asserted, so the run fails only by exception.
 */
package com.dalvebex.share

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.dalvebex.share.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the app as Android would: the launcher's SplashActivity, its 2 s timer, then the activity
 * it starts. What that screen shows is saved as a PNG whose path is printed. Run it by name
 * (README); the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    @Test
    fun start() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val next = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(next, intent).setup().get()
        // Lets posted layout work finish so the decor view has its final size before drawing.
        ShadowLooper.idleMainLooper()

        val view = activity.window.decorView
        // createBitmap throws on a zero width or height, so this relies on the window having been
        // laid out by the idle above.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target", "start-${next.simpleName}.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of ${next.simpleName} saved to $png")
    }
}

package com.example.demo_mikrobill_05

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import java.io.File
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start of the app, not a test: Robolectric does the host's part. It launches the manifest's
 * launcher activity, lets the splash's delay run out on the main looper's clock, follows the intent
 * that the splash starts, and prints each screen's visible texts and draws it to target/NAME.png.
 * Run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val splash = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        show(splash)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        val next = shadowOf(splash).nextStartedActivity!!
        println("The splash starts ${next.component!!.shortClassName} with secretClick=${next.getStringExtra("secretClick")}")
        val main = open(next)
        shadowOf(Looper.getMainLooper()).idle()
        show(main)
    }

    /** Creates, starts and resumes the activity that the intent names, as Android does. */
    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun show(activity: Activity) {
        val root = activity.window.decorView
        println("=== ${activity.javaClass.simpleName} ===")
        printTexts(root)
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/${activity.javaClass.simpleName}.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(picture: $file)")
    }

    private fun printTexts(view: View) {
        if (view is WebView) println("[web view loading ${view.url}, shown when the page finishes]")
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

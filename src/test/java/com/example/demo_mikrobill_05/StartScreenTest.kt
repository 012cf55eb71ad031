/*
 * Builds the StartScreen splash under Robolectric and moves the main looper's clock forward to
 * check what the splash shows and what it starts when its minute runs out. idle advances that
 * clock in whole seconds, so 59 and then 1 bracket the moment MainActivity is launched. The
 * secretClick extra passed on is "0" unless a finger is still down on the logo. An outdated
 * WebView package adds an update prompt whose button leads to the store and stops the launch.
 */
package com.example.demo_mikrobill_05

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun expiredBuildShowsUpdateTextAndOpensMainAfterAMinute() {
        val splash = Robolectric.buildActivity(StartScreen::class.java).setup().get()
        // In the default environment the splash shows the please-update text and hides the logo,
        // yet it still moves on to MainActivity.
        assertTrue(splash.findViewById<TextView>(R.id.textview).text.startsWith("Пожалуйста!"))
        assertEquals(View.INVISIBLE, splash.findViewById<View>(R.id.imageView).visibility)

        // After 59 s nothing has started. The 60th second starts MainActivity with secretClick "0"
        // and finishes the splash.
        idle(59)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(1)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("0", next.getStringExtra("secretClick"))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun fingerOnLogoWhenSplashEndsPassesServiceMode() {
        val splash = Robolectric.buildActivity(StartScreen::class.java).setup().get()
        // Only ACTION_DOWN is sent, never UP, so the finger is still on the logo when the timer
        // fires. That is what turns secretClick into "1".
        splash.findViewById<View>(R.id.imageView)
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        idle(60)
        assertEquals("1", shadowOf(splash).nextStartedActivity.getStringExtra("secretClick"))
    }

    private fun oldWebViewSplash(): StartScreen {
        // Reports the device's WebView package as version 49.0.2623. The splash's text then ends
        // with that version, and the update button is shown.
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "49.0.2623" })
        val splash = Robolectric.buildActivity(StartScreen::class.java).setup().get()
        assertTrue(splash.findViewById<TextView>(R.id.textview).text.endsWith("Текущая версия 49.0.2623"))
        return splash
    }

    @Test
    fun oldWebViewShowsUpdateButtonThatOpensTheMarket() {
        val splash = oldWebViewSplash()
        val button = splash.findViewById<Button>(R.id.button)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        assertEquals("market://details?id=com.google.android.webview", shadowOf(splash).nextStartedActivity.dataString)
        // Once the update button has been pressed, the passing minute starts nothing more.
        idle(60)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun updateButtonFallsBackToStorePageWhenNothingHandlesMarket() {
        val app = RuntimeEnvironment.getApplication()
        val store = "https://play.google.com/store/apps/details?id=com.google.android.webview"
        // With checkActivities on, the market: intent finds no handler and throws. The button then
        // falls back to the https store page, which the added ResolveInfo makes resolvable.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(store)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } })
        val splash = oldWebViewSplash()
        splash.findViewById<Button>(R.id.button).performClick()
        assertEquals(store, shadowOf(splash).nextStartedActivity.dataString)
    }
}

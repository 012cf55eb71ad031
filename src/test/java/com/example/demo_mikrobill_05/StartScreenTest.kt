package com.example.demo_mikrobill_05

import android.os.Looper
import android.view.View
import android.widget.TextView

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    @Test
    fun expiredBuildShowsUpdateTextAndOpensMainAfterAMinute() {
        val splash = Robolectric.buildActivity(StartScreen::class.java).setup().get()
        assertTrue(splash.findViewById<TextView>(R.id.textview).text.startsWith("Пожалуйста!"))
        assertEquals(View.INVISIBLE, splash.findViewById<View>(R.id.imageView).visibility)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("0", next.getStringExtra("secretClick"))
        assertTrue(splash.isFinishing)
    }
}

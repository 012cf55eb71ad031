/*
 * Runs the splash screen and holds app-wide constants, date helpers and shared upload state.
 * onCreate shows the app label, and once time_end has passed it switches to an update message with
 * a 60-second delay. It blocks the app when the system WebView's major version is below 50.
 * Otherwise a delayed task starts MainActivity, passing "1" as secretClick if the logo is held
 * down at that moment, then finishes the splash. onDestroy drops that task if the screen closes
 * first.
 */
package com.example.demo_mikrobill_05

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewCompat

import java.text.SimpleDateFormat
import java.util.Date

import kotlin.text.Regex

const val url_1 = "https://demo.provider.example/"
const val url_2 = "https://demo.provider.example//kassa"
const val time_end = "2023.06.29 23:59"

/**
 * Set by MainActivity from the intent extra, and read again on rotation to decide whether the tabs
 * are shown.
 */
var secretClick: String = "0"

fun convertLongToTime(time: Long): String {
    val date = Date(time)
    @SuppressLint("SimpleDateFormat") val format = SimpleDateFormat("yyyy.MM.dd HH:mm")
    return format.format(date)
}

/**
 * Parses with the "yyyy.MM.dd HH:mm" pattern in the device's default time zone; the !! makes a
 * null result throw.
 */
fun convertDateToLong(date: String): Long {
    @SuppressLint("SimpleDateFormat") val df = SimpleDateFormat("yyyy.MM.dd HH:mm")
    return df.parse(date)!!.time
}

// используется для загрузки файлов на старых версиях Android
var mUploadMessage: ValueCallback<Uri>? = null
const val FILECHOOSER_RESULTCODE = 1


// используется для загрузки файлов
var uploadMessage: ValueCallback<Array<Uri>>? = null
const val REQUEST_SELECT_FILE = 100

class StartScreen : AppCompatActivity() {
    private val handler = Handler()

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.start_screen)
        supportActionBar?.hide()


        val textView: TextView = findViewById(R.id.textview)
        val imageView: ImageView = findViewById(R.id.imageView)
        // Set application name from manifest
        textView.text = applicationInfo.loadLabel(packageManager).toString()
        // Delay in milliseconds before MainActivity opens: 1 s normally, 60 s once time_end has
        // passed.
        var time = 1000L

        if (System.currentTimeMillis() > convertDateToLong(time_end)) {
            textView.text = "Пожалуйста! \n" +
                    "Обновите Ваше приложение! Текущая версия является устаревшей!"
            imageView.visibility = View.INVISIBLE
            time = 60000L
        }


        val packageInfo = WebViewCompat.getCurrentWebViewPackage(this)
        // The regex drops everything from the first non-digit onward, so "49.0.2623.91" becomes
        // "49".
        @SuppressLint("DefaultLocale")
        val versionCodeWebView =
            packageInfo?.versionName?.replace(Regex("[^\\d].*"), "") // Убрал буквы и точки
        val packageNameWebView = packageInfo?.packageName

        // With major version 49, the app stops here and no launch is scheduled, so the user has to
        // update and restart.
        if ((packageNameWebView == "com.google.android.webview" || packageNameWebView == "com.android.webview" || packageNameWebView == "com.android.chrome") && versionCodeWebView != null && versionCodeWebView.toLong() < 50) {
            textView.text = "Для корректной работы приложения необходимо обновить системный " +
                    "компонент Android System WebView и перезапустить приложение!\n\n" +
                    "Текущая версия ${packageInfo?.versionName}"

            val buttonUpdateWebView: Button = findViewById(R.id.button)
            buttonUpdateWebView.visibility = View.VISIBLE
            imageView.visibility = View.INVISIBLE

            buttonUpdateWebView.setOnClickListener {
                // market: links need a store app; when none can open them,
                // ActivityNotFoundException sends the same page to the browser instead.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + "com.google.android.webview")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.webview")
                        )
                    )
                }
            }
        } else {
            var secretClick = "0"
            // The flag is "1" only while a finger is pressed on the logo, so the value sent is
            // whatever holds when the delayed task fires. Returning true consumes every touch.
            imageView.setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        secretClick = "1"
                    }
                    MotionEvent.ACTION_UP -> {
                        secretClick = "0"
                    }
                }
                true
            }

            handler.postDelayed({
                val intent = Intent(this, MainActivity::class.java)
                // Passes the local value; the top-level secretClick is changed only in
                // MainActivity.
                intent.putExtra("secretClick", secretClick)
                startActivity(intent)
                finish()
            }, time)
        }
    }

    override fun onDestroy() {
        // Removes the pending launch so MainActivity is not started after the splash has been
        // destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}

/*
 * Hosts the paged screens and finishes the app's file-upload and back-button flows. onCreate
 * copies the flag passed by StartScreen into the shared secretClick, which decides whether the
 * tabs show at start and after turning to portrait. onActivityResult hands picked files to the
 * pending upload callback kept in top-level variables, then clears it. onBackPressed lets the
 * current page go back first, and exits only on a second press within two seconds.
 */
package com.example.demo_mikrobill_05

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.tabs.TabLayout

class MainActivity : AppCompatActivity() {
    /**
     * Time of the last back press that was not used by a page; zero means none, so the first press
     * never exits.
     */
    var myBackPressed: Long = 0
    private lateinit var tabs: TabLayout
    private lateinit var backToast: Toast

    @SuppressLint("Range")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var results: Array<Uri>? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, only REQUEST_SELECT_FILE is handled, and other codes end
            // without a message.
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null) return
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                uploadMessage?.onReceiveValue(results)
                // Cleared so the same callback is never completed twice.
                uploadMessage = null
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return
            val result =
                if (data == null || resultCode != RESULT_OK) null else data.data
            mUploadMessage?.onReceiveValue(result)
            mUploadMessage = null
        } else Toast.makeText(applicationContext, "Ошибка отправки файла!", Toast.LENGTH_LONG)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()
        tabs = findViewById(R.id.tabs)

        // The string template turns a missing extra into the text "null", so only an explicit "1"
        // turns on service mode.
        secretClick = "${intent.getStringExtra("secretClick")}"
        if (secretClick == "1") {
            tabs.visibility = View.VISIBLE
            Toast.makeText(baseContext, "Активирован сервисный режим!", Toast.LENGTH_SHORT).show()
        }

        val pageAdapter = AdapterPage(supportFragmentManager)
        val viewPager: CustomViewPager = findViewById(R.id.viewpager)
        viewPager.adapter = pageAdapter
        tabs.setupWithViewPager(viewPager)
    }

    override fun onBackPressed() {
        val viewPager: CustomViewPager = findViewById(R.id.viewpager)
        var numberPage: Int = viewPager.currentItem
        // The current page index is used directly as a position in the fragment manager's list.
        val fragment = supportFragmentManager.fragments[numberPage]

        val fragment_0: Boolean = (fragment as? Fragment_0)?.backPressed() ?: true
        val fragment_1: Boolean = (fragment as? Fragment_1)?.backPressed() ?: fragment_0

        if (!fragment_1) {
            // Example: a press at 10000 ms after one at 8500 ms exits, since 8500 + 2000 > 10000.
            // By then backToast has been set, because the earlier press created it.
            if (myBackPressed + 2000 > System.currentTimeMillis()) {
                backToast.cancel()
                super.onBackPressed()
                return
            } else {
                backToast = Toast.makeText(
                    baseContext,
                    "Для выхода нажмите кнопку \"назад\" еще раз.",
                    Toast.LENGTH_SHORT
                )
                backToast.show()
            }
            myBackPressed = System.currentTimeMillis()
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tabs.visibility = View.GONE
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (secretClick == "1") tabs.visibility = View.VISIBLE
        }
    }


}

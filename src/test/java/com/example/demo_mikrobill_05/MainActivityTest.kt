/*
 * Drives MainActivity under Robolectric with the intent the splash sends, varying only its
 * secretClick extra, and checks what each page's CustomWebView and its clients do. Each test
 * builds the activity through start, which drains the main looper after setup so that posted work
 * such as page loads and toasts has already run. The page and web helpers reach a fragment's view
 * by its index in the fragment manager. The request, connectionError and chooser helpers build by
 * hand the callback arguments that a web engine would supply, so the tests can call the clients
 * directly.
 */
package com.example.demo_mikrobill_05

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.tabs.TabLayout

import java.lang.reflect.Proxy

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The Robolectric application is used for intents, the package manager and colors, and
     * Robolectric gives each test a fresh one.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** MainActivity as the splash starts it: secretClick "1" is service mode. */
    private fun start(secretClick: String): ActivityController<MainActivity> {
        val intent = Intent(app, MainActivity::class.java).putExtra("secretClick", secretClick)
        // setup() runs create, start, postCreate, resume and visible. The idle() inside also()
        // then runs what the activity posted, and the controller is returned only after that.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The index follows the order in which fragments were added. In plain mode there is a single
     * fragment, so only index 0 exists there. requireView throws if that fragment has no view yet.
     */
    private fun page(activity: MainActivity, index: Int = 0): View =
        activity.supportFragmentManager.fragments[index].requireView()

    private fun web(activity: MainActivity, index: Int = 0) = page(activity, index).findViewById<CustomWebView>(R.id.webview)

    /**
     * Stands for a top-level, user-initiated GET with no headers. Only the URL differs between
     * calls, so each client decision in these tests is driven by the URL alone.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Stands for a failure to reach the server, reported with code ERROR_CONNECT as the engine
     * would pass it to onReceivedError.
     */
    private val connectionError = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription() = "refused"
    }

    /**
     * Calls the first page's file-chooser handler with single-file open parameters that accept any
     * type. createIntent returns a plain ACTION_GET_CONTENT so the activity has something to
     * start. The handler's boolean is returned, and the tests read it as whether a chooser was
     * started.
     */
    private fun chooser(activity: MainActivity, callback: ValueCallback<Array<Uri>>) =
        web(activity).webChromeClient!!.onShowFileChooser(web(activity), callback, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        })

    @Test
    fun serviceModeShowsTabsToastAndBothPagesEachLoadingItsSite() {
        val activity = start("1").get()
        assertEquals(View.VISIBLE, activity.findViewById<TabLayout>(R.id.tabs).visibility)
        assertEquals("Активирован сервисный режим!", ShadowToast.getTextOfLatestToast())
        val pager = activity.findViewById<CustomViewPager>(R.id.viewpager)
        assertEquals(listOf("kacca", "кабинет"), (0..1).map { pager.adapter!!.getPageTitle(it) })
        assertTrue(activity.supportFragmentManager.fragments[0] is Fragment_0)
        // Only the first page has loaded at start. The second page's web view has no URL until the
        // pager moves to it and the looper is idled.
        assertEquals("https://demo.cashdesk.example//kassa", web(activity, 0).url)
        assertNull(web(activity, 1).url)

        pager.currentItem = 1
        idle()
        assertEquals(url_1, web(activity, 1).url)
    }

    @Test
    fun plainModeShowsOnlyTheCabinetWithoutTabs() {
        val activity = start("0").get()
        assertEquals(View.GONE, activity.findViewById<TabLayout>(R.id.tabs).visibility)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(1, activity.findViewById<CustomViewPager>(R.id.viewpager).adapter!!.count)
        assertTrue(activity.supportFragmentManager.fragments.single() is Fragment_1)
        assertEquals("https://demo.provider.example/", web(activity).url)
    }

    @Test
    fun linksStayOnTheCashDeskHostOrOpenOutside() {
        // Installing a package with this name gives the activity a browser for the custom tab. The
        // asserts below expect the intent to be pinned to that package.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.chrome" })
        val activity = start("1").get()
        val client = web(activity).webViewClient

        assertFalse(client.shouldOverrideUrlLoading(web(activity), request("https://demo.cashdesk.example/pay")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // A URL off the cash-desk host is overridden and opened as a custom tab. The session and
        // toolbar-color extras are the custom-tabs protocol extras, and the color comes from
        // R.color.bar.
        assertTrue(client.shouldOverrideUrlLoading(web(activity), request("https://elsewhere.example/news")))
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals("https://elsewhere.example/news", tab.dataString)
        assertEquals("com.android.chrome", tab.`package`)
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        assertEquals(app.getColor(R.color.bar), tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0))

        // A non-http scheme is overridden as well and sent out as a plain ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web(activity), request("tel:+100")))
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "tel:+100", call.action to call.dataString)
    }

    @Test
    fun linkThatNoAppHandlesShowsTheErrorWithTheLink() {
        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent. That is how the unknown scheme ends up as the error text.
        shadowOf(app).checkActivities(true)
        val activity = start("0").get()
        assertTrue(web(activity).webViewClient.shouldOverrideUrlLoading(web(activity), request("unknown:thing")))
        // After the message come a blank line, the link itself and a trailing newline.
        assertEquals("Не удалось подлкючиться! Неизвестная ссылка!\n\nunknown:thing\n",
            page(activity).findViewById<TextView>(R.id.textview).text.toString())
    }

    @Test
    fun errorsOnTheCurrentPageShowTheirMessageWhenItFinishes() {
        val activity = start("0").get()
        val view = web(activity)
        val client = view.webViewClient
        val text = page(activity).findViewById<TextView>(R.id.textview)
        // Each entry pairs an expected text prefix with a call that reports one kind of failure
        // for url_1. The loop replays start, error and finish for every entry, so each message
        // must appear even after the previous round left the error text showing.
        val errors = mapOf<String, () -> Unit>(
            "Сервер сообщил об ошибке!" to {
                client.onReceivedHttpError(view, request(url_1), WebResourceResponse("text/html", "utf-8", 500, "Error", null, null))
            },
            "Невозможно подключиться к серверу!" to {
                client.onReceivedError(view, request(url_1), connectionError)
            },
            "Ошибка SSL сертификата сервера!" to {
                // An empty handler: the test never calls proceed or cancel, it only needs an
                // instance to pass.
                client.onReceivedSslError(view, object : SslErrorHandler() {},
                    SslError(SslError.SSL_UNTRUSTED, SslCertificate("CN=demo", "CN=demo", "", ""), url_1))
            })
        for ((message, error) in errors) {
            client.onPageStarted(view, url_1, null)
            error()
            client.onPageFinished(view, url_1)
            assertTrue(text.text.startsWith(message))
            // On error the text takes the web view's place. The text is VISIBLE and the web view
            // is INVISIBLE, not GONE.
            assertEquals(View.VISIBLE to View.INVISIBLE, text.visibility to view.visibility)
        }
    }

    @Test
    fun progressHidesAt100AndAGoodPageShowsEvenWithErrorsOnOtherUrls() {
        val activity = start("0").get()
        val view = web(activity)
        val frame = page(activity).findViewById<View>(R.id.frameLayout)
        view.webChromeClient!!.onProgressChanged(view, 40)
        // At 40 percent the frame holding the progress bar is shown with the bar at 40. At 100
        // percent it is gone.
        assertEquals(View.VISIBLE to 40, frame.visibility to page(activity).findViewById<ProgressBar>(R.id.progressBar).progress)
        view.webChromeClient!!.onProgressChanged(view, 100)
        assertEquals(View.GONE, frame.visibility)

        val client = view.webViewClient
        client.onPageStarted(view, url_1, null)
        // This error belongs to a sub-resource URL and not to the page that finishes. So the web
        // view stays visible and the error text stays hidden.
        client.onReceivedError(view, request(url_1 + "logo.png"), connectionError)
        client.onPageFinished(view, url_1)
        assertEquals(View.VISIBLE to View.INVISIBLE, view.visibility to page(activity).findViewById<TextView>(R.id.textview).visibility)
    }

    @Test
    fun javaScriptAlertShowsADialogWhoseOkConfirms() {
        val activity = start("0").get()
        var confirmed = false
        // JsResult calls this receiver on confirm or cancel, and it.result is true only after
        // confirm.
        val result = JsResult { confirmed = it.result }
        // Returning true tells the engine that the app shows the alert itself.
        assertTrue(web(activity).webChromeClient!!.onJsAlert(web(activity), url_1, "Оплата принята", result))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Оплата принята", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog button's click reaches its listener through the dialog's handler. The looper
        // must idle before confirmed changes.
        idle()
        assertTrue(confirmed)
    }

    @Test
    fun fileInputStartsTheChooserAndGetsThePickedFileBack() {
        // There is no web engine here: this answers FileChooserParams.parseResult as the engine does.
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, method, args ->
            if (method.name == "parseFileChooserResult" && args[0] == Activity.RESULT_OK) arrayOf((args[1] as Intent).data) else null
        }
        // Installs a provider whose every method returns the statics proxy, so
        // FileChooserParams.parseResult reaches it through WebViewFactory. That proxy returns the
        // result intent's data as a one-element array for RESULT_OK and null for anything else.
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance",
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics })
        try {
            val activity = start("0").get()
            var picked: Array<Uri>? = null
            assertTrue(chooser(activity) { picked = it })
            val started = shadowOf(activity).nextStartedActivityForResult
            // The chooser is started for a result with REQUEST_SELECT_FILE. Delivering a result
            // for that started intent must reach the callback as the picked URI.
            assertEquals(REQUEST_SELECT_FILE, started.requestCode)
            val file = Uri.parse("content://files/receipt.pdf")
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file))
            assertArrayEquals(arrayOf(file), picked)
        } finally {
            // Cleared in finally so the fake provider cannot carry over into other tests.
            ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", null)
        }
    }

    @Test
    fun secondChooserCancelsTheFirstAndNoChooserAppShowsAToast() {
        val activity = start("0").get()
        // Starts as an empty array rather than null. The assertNull below then proves that opening
        // a second chooser answered the first callback with null.
        var first: Array<Uri>? = arrayOf()
        chooser(activity) { first = it }
        // From here on nothing resolves, so the second chooser cannot start. It returns false and
        // shows the toast instead.
        shadowOf(app).checkActivities(true)
        assertFalse(chooser(activity) {})
        assertNull(first)
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadGoesToDownloadManagerAfterAskingForStorage() {
        val activity = start("0").get()
        // act.pdf appears only in the content-disposition argument and not in the URL, so the
        // saved name is taken from there.
        shadowOf(web(activity)).downloadListener.onDownloadStart("http://demo.provider.example/get?id=7", "agent",
            "attachment; filename=\"act.pdf\"", "application/pdf", 10)
        // The storage permission is asked for but never granted in this test, yet one request is
        // still enqueued on the SDK the test runs on.
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("http://demo.provider.example/get?id=7", request.uri.toString())
        assertTrue(request.destination.path!!.endsWith("${Environment.DIRECTORY_DOWNLOADS}/act.pdf"))
        assertEquals("Загрузка файла act.pdf", ShadowToast.getTextOfLatestToast())

        // Below Android 10 DownloadManager can't write to Downloads without the permission: nothing is enqueued
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static field shared by other tests. It is set to P (API 28) for one call
        // only and restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            shadowOf(web(activity)).downloadListener.onDownloadStart("http://demo.provider.example/get?id=8", "agent",
                "attachment; filename=\"act.pdf\"", "application/pdf", 10)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // The count is still 1, so the download at API 28 without the granted permission added
        // nothing.
        assertEquals(1, manager.requestCount)
    }

    @Test
    fun pullReloadsAndASecondPullWithinTwoSecondsClearsTheCache() {
        val activity = start("0").get()
        val swipe = page(activity).findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The refresh listener is read from the private mListener field so the test can fire a
        // pull directly without a touch gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        val shadow = shadowOf(web(activity))
        listener.onRefresh()
        // A real 2.1 s sleep puts the second pull outside the two-second window, so that pull only
        // reloads. The third pull comes right after the second and falls inside the window, so it
        // clears the cache.
        Thread.sleep(2100)
        listener.onRefresh()
        // Both pulls so far counted as reloads, and neither cleared the cache.
        assertEquals(2, shadow.reloadInvocations)
        assertFalse(shadow.wasClearCacheCalled())
        listener.onRefresh()
        assertTrue(shadow.wasClearCacheCalled())
        assertEquals("Выполнена очистка кэша!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackInThePageElseTheSecondPressLeaves() {
        val activity = start("0").get()
        // Two history entries let the first back press go back to url_1 inside the web view. With
        // no history left, the next press only shows the exit toast, and the press after that
        // finishes the activity.
        listOf(url_1, url_1 + "balance").forEach(shadowOf(web(activity))::pushEntryToHistory)
        activity.onBackPressed()
        assertEquals(url_1, web(activity).originalUrl)
        assertNull(ShadowToast.getTextOfLatestToast())

        activity.onBackPressed()
        assertEquals("Для выхода нажмите кнопку \"назад\" еще раз.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun landscapeHidesTabsAndPortraitShowsThemInServiceModeOnly() {
        // Each mode is paired with the tab visibility expected in portrait. Landscape hides the
        // tabs in both modes.
        for ((mode, portraitTabs) in listOf("1" to View.VISIBLE, "0" to View.GONE)) {
            val controller = start(mode)
            val tabs = controller.get().findViewById<TabLayout>(R.id.tabs)
            for ((orientation, visibility) in listOf(Configuration.ORIENTATION_LANDSCAPE to View.GONE,
                    Configuration.ORIENTATION_PORTRAIT to portraitTabs)) {
                // configurationChange recreates the activity unless it handles the change itself.
                // assertSame on the tabs view checks that the same activity and views are kept.
                controller.configurationChange(Configuration(app.resources.configuration).apply { this.orientation = orientation })
                assertSame(tabs, controller.get().findViewById(R.id.tabs))
                assertEquals(visibility, tabs.visibility)
            }
            // The activity is torn down before the next mode's activity is built.
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun swipeTurnsThePageWhenTheWebContentCannotScroll() {
        val activity = start("1").get()
        val pager = activity.findViewById<CustomViewPager>(R.id.viewpager)
        val view = web(activity)
        // Marks the first page's load as finished before any touch, as after a real load.
        view.webViewClient.onPageFinished(view, view.url!!)
        // The web engine's part: it gives the web view its frame, and overscrolls at the page's edge
        val engine = view.PrivateAccess()
        // Gives the web view the pager's size, as layout by the engine would.
        engine.super_setFrame(0, 0, pager.width, pager.height)
        val time = SystemClock.uptimeMillis()
        fun touch(step: Int, action: Int, x: Float) =
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 10L * step, action, x, 200f, 0))
        // A leftward drag from x 250 through 200 and 100 to 90, with steps 10 ms apart: 160 px in
        // all.
        touch(0, MotionEvent.ACTION_DOWN, 250f)
        touch(1, MotionEvent.ACTION_MOVE, 200f)
        // Between the moves the view reports a 50 px rightward overscroll with a horizontal scroll
        // range of 0, meaning the content cannot scroll sideways. The last argument marks it as
        // coming from touch. The pager then takes the drag and ends on page 1.
        engine.overScrollBy(50, 0, 0, 0, 0, 0, 0, 0, true)
        touch(2, MotionEvent.ACTION_MOVE, 100f)
        touch(3, MotionEvent.ACTION_UP, 90f)
        idle()
        assertEquals(1, pager.currentItem)
    }
}

/*
 * Wires a fragment's layout views to a WebView for one site. The WebViewClient keeps same-host
 * http(s) pages inside the view, sends other hosts to a Custom Tab and other schemes to
 * ACTION_VIEW, and records in Err the last error for the page that started last. onPageFinished
 * then uses Err to show either the WebView or the error TextView, while the WebChromeClient drives
 * the progress overlay, file choosing and JavaScript alerts. The download listener hands files to
 * DownloadManager, and pulling to refresh reloads the page, clearing the cache when two pulls come
 * within two seconds.
 */
package com.example.demo_mikrobill_05

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Environment
import android.view.View
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * All setup happens in init from the given view, which must contain views with the webview,
 * textview, swipeRefreshLayout, progressBar and frameLayout ids.
 */
class AdapterWebView (activity: Activity, view: View, intent_: (output: String)->Unit) {

    /**
     * Public so callers such as Fragment_0 can load URLs and move through the history.
     */
    val myWebView = view.findViewById<CustomWebView>(R.id.webview)
    private val myTextView = view.findViewById<TextView>(R.id.textview)
    private val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
    private val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
    private val frameLayout = view.findViewById<FrameLayout>(R.id.frameLayout)

    init {
        //Поведение polbar загрузки страници
        progressBar.max = 100

        //Настройка webview
        myWebView.visibility = View.INVISIBLE
        myWebView.webViewClient = object : WebViewClient() {
            // Err holds the current error text, where empty means success, and Url holds the URL
            // from the latest onPageStarted; the error callbacks compare against Url so that
            // failures of sub-resources do not mark the page as failed.
            var Err = ""
            var Url = ""

            //Контроль переадресации
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // A var because an intent: link is rewritten to its target_url below.
                var uri = request.url
                val scheme = uri.scheme
                // isHttp is taken from the original scheme, so a rewritten intent link still goes
                // to the ACTION_VIEW branch at the end.
                val isHttp = scheme == "http" || scheme == "https"

                if (scheme == "intent") {
                    uri.getQueryParameter("target_url")?.let {
                        uri = Uri.parse(it) }
                }
                //Если указатель вне нашего домена, то открываем в внешнем браузере
                if (isHttp) {
                    //Если внешний домен и протокол http
                    if (Uri.parse("http://demo.cashdesk.example/").host != uri.host) {
                        // Other hosts open in a Custom Tab whose toolbar, secondary toolbar and
                        // navigation bar all use R.color.bar.
                        val builder = CustomTabsIntent.Builder()
                        //Установки цвета
                        val colorSchemeParams = CustomTabColorSchemeParams.Builder()
                            .setNavigationBarColor(ContextCompat.getColor(view.context, R.color.bar))
                            .setToolbarColor(ContextCompat.getColor(view.context, R.color.bar))
                            .setSecondaryToolbarColor(ContextCompat.getColor(view.context, R.color.bar))
                            .build()
                        builder.setDefaultColorSchemeParams(colorSchemeParams)
                        val customTabsIntent = builder.build()
                        // Chrome is pinned only when it is installed; otherwise the intent carries
                        // no package and the system picks the handler.
                        if (view.context.isPackageInstalled("com.android.chrome")) {
                            customTabsIntent.intent.setPackage("com.android.chrome")
                        }
                        customTabsIntent.launchUrl(view.context, uri)
                        return true
                    }
                    // Returning false lets the WebView load same-host http(s) pages itself.
                    return false
                }
                //Если все остальное, то
                try { activity.startActivity(Intent (Intent.ACTION_VIEW, uri))
                }
                catch (ex: ActivityNotFoundException){
                    // For a link no app can open, for example an unknown custom scheme, the
                    // message with the original request URL goes to the text view; true is
                    // returned either way, so the WebView does not load the link.
                    Err = "Не удалось подлкючиться! Неизвестная ссылка!\n\n${request.url}\n"
                    myTextView.text = Err
                }
                return true
            }
            //---------------------------------------------------------------
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Each new page clears the previous error, so onPageFinished starts from success
                // unless a later callback sets Err.
                Err = ""; Url = url //Запоминаем последнее посещение
            }
            //---------------------------------------------------------------
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                //Работа  регистры "HTTP_ERROR"
                if (Url == request.url.toString()) {
                    // Only the page's own URL counts, so a failing image or script on it leaves
                    // Err untouched.
                    Err = "Сервер сообщил об ошибке!"
                    myTextView.text = Err
                }
            }
            //---------------------------------------------------------------
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                //Регистры любых ошибок на странице
                if (Url == request.url.toString()) {
                    Err = "Невозможно подключиться к серверу!"
                    myTextView.text = Err
                }
            }
            //---------------------------------------------------------------
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                val myHost = Uri.parse(myWebView.url).host
                // Newlines are flattened first because . does not match them; the regex then
                // replaces the whole text with the CN value, e.g. "x CN=a.b; y" becomes "a.b".
                // Without a "CN=…;" part the text stays as it was.
                val myer = error.toString().replace("\n", " ").replace(".*?CN=(.*?);.*".toRegex(), "$1")
                // Unlike the other error callbacks, this compares the stored Url with the
                // WebView's current URL rather than the request, and the message lists both URLs,
                // the CN, the host and the raw error.
                if (Url == myWebView.url) {
                    Err = "Ошибка SSL сертификата сервера!\n\n$Url\n\n${myWebView.url}\n\n$myer\n\n$myHost"
                    Err += "\n\n$error\n\n"
                    myTextView.text = Err
                    // The overlay is hidden and the refresh spinner stopped here as well as in
                    // onPageFinished.
                    frameLayout.visibility = View.GONE
                }
                swipe.isRefreshing = false
            }
            //---------------------------------------------------------------
            override fun onPageFinished(view: WebView, url: String) {
                // Err decides which of the two views is visible once loading ends.
                if (Err.isNotEmpty()) {
                    myWebView.visibility = View.INVISIBLE
                    myTextView.visibility = View.VISIBLE
                } else {
                    myWebView.visibility = View.VISIBLE
                    myTextView.visibility = View.INVISIBLE
                }
                frameLayout.visibility = View.GONE
                super.onPageFinished(view, url)
                swipe.isRefreshing = false
            }
            //---------------------------------------------------------------
        } //END WebViewClient
        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.domStorageEnabled = true
        //------------------------------------------Загрузка контента---------------------------------
        myWebView.webChromeClient = object : WebChromeClient() {
            // Each progress step shows the overlay again, so it appears for every load and is
            // hidden only at 100.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                frameLayout.visibility = View.VISIBLE
                progressBar.progress = newProgress
                if (newProgress == 100) { frameLayout.visibility = View.GONE }
                super.onProgressChanged(view, newProgress)
            }
            //------------------------------Для открытие файлов Android SdK < 21--------------------------
            //The undocumented magic method override

            /// Creates a file selector activity With SdK < 21//
           protected fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
               // Keeps the callback in mUploadMessage for use when the chooser activity returns
               // under FILECHOOSER_RESULTCODE.
               mUploadMessage = uploadMsg
               val i = Intent(Intent.ACTION_GET_CONTENT)
               i.addCategory(Intent.CATEGORY_OPENABLE)
               i.type = "*/*"
               activity.startActivityForResult(
                   Intent.createChooser(i, "File Chooser"),
                   FILECHOOSER_RESULTCODE
               )
           }


            //---------For Lollipop 5.0+ Devices---------//
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
            // A still-pending callback is answered with null before it is replaced, so the earlier
            // request is closed.
            if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(null)
                uploadMessage = null
            }
            uploadMessage = filePathCallback
                // createIntent builds a picker intent from the page's accepted types;
                // fileChooserParams must not be null here or the !! throws.
                val intent = fileChooserParams!!.createIntent()
            try { activity.startActivityForResult(intent, REQUEST_SELECT_FILE) }
            catch (e: ActivityNotFoundException) {
                // On failure the callback is dropped and false is returned, telling the WebView
                // the chooser was not shown.
                uploadMessage = null
                Toast.makeText(activity, "Cannot Open File Chooser", Toast.LENGTH_LONG).show()
                return false
                }
                return true
            }

    // Shows page alerts in an app-themed dialog that closes only through OK, which confirms the
    // JsResult; returning true means the WebView shows no dialog of its own.
    override  fun onJsAlert( view: WebView?, url: String?, message: String?, result: JsResult) : Boolean{
        AlertDialog.Builder(activity, R.style.AlertDialogTheme).setTitle("").setMessage(message)
        .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm()  }
        .setCancelable(false).create().show()
        return true
    }
        }

        //Загрузка файлов из cети на Android
        myWebView.setDownloadListener { Url, _, contentDisposition, _, _ ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android 6 the storage permission is checked at runtime before downloading.
                if (ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED) {
                    // If the user declined before, only a hint is shown and this download is
                    // dropped.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(activity,	"Для скачивания файла предоставьте приложению разрешение на доступ к хранилищу.",
                            Toast.LENGTH_LONG
                        ).show()
                        return@setDownloadListener
                    }
                    // The request uses code 1 and the download does not wait for the answer: below
                    // Android 10 this download is abandoned, from Android 10 on it continues
                    // without the permission.
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        1
                    )
                    // до Android 10 DownloadManager без этого разрешения не пишет в Downloads
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@setDownloadListener
                }
            }
            val request = DownloadManager.Request(Uri.parse(Url))
            // The name comes from the URL and the Content-Disposition header, with no MIME type
            // hint.
            val fileName = URLUtil.guessFileName(Url, contentDisposition, null)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            // dm is asserted non-null, so the enqueue throws if the service is unavailable.
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
            dm!!.enqueue(request)
            Toast.makeText(activity, "Загрузка файла $fileName", Toast.LENGTH_LONG).show()
        }
        // A local var captured by the refresh lambda keeps the time of the last pull between
        // calls.
        var myLastRefresh: Long = 0
        //Обновнение содержимого главной страници-----------------------------------------
        swipe.setOnRefreshListener {
            // Two pulls within 2000 ms clear the cache first: pulls at 10000 and 11500 ms give
            // 12000 > 11500, so the second one clears it.
            if (myLastRefresh + 2000 > System.currentTimeMillis()) {
                myWebView.clearCache(true)
                Toast.makeText(
                    activity,
                    "Выполнена очистка кэша!",
                    Toast.LENGTH_LONG
                ).show()
            }
            myLastRefresh = System.currentTimeMillis()
            myWebView.reload()
        }
        //Настройка webview
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) myWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // On API 19 and above this replaces the mode set on the line before, so cached content is
        // used before the network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            myWebView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
        myWebView.settings.useWideViewPort = true
        myWebView.settings.allowFileAccess = true
        myWebView.settings.allowContentAccess = true
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which is turned into
     * false.
     */
    fun Context.isPackageInstalled(packageName: String): Boolean {
        return try {
            this.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

}

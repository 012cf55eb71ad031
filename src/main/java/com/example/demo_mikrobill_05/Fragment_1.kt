/*
 * Shows one web page in a fragment. The layout is inflated, wrapped by AdapterWebView, loaded with
 * url_1 on the first resume, and asked by the hosting activity to step back through its history.
 */
package com.example.demo_mikrobill_05

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

class Fragment_1 : Fragment() {
    lateinit var adapterWebView: AdapterWebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.fragment_1, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // пустой обработчик для AdapterWebView
        fun intent(s: String) {}
        adapterWebView = AdapterWebView(requireActivity(), view, ::intent)
    }

    override fun onResume() {
        super.onResume()
        // A null url means nothing has been loaded yet, so resuming later keeps the page the user
        // is on.
        if (adapterWebView.myWebView.url == null) {
            adapterWebView.myWebView.loadUrl(url_1)
        }
    }

    fun backPressed(): Boolean {

        // Returns true when a history step was used, and false so the caller can treat the press
        // as an exit attempt.
        if (adapterWebView.myWebView.canGoBack()) {
            adapterWebView.myWebView.goBack()
            return true
        }
        return false
    }
}

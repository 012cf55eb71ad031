/*
 * Hosts one web page: the layout is inflated, wired to AdapterWebView in onViewCreated, loaded on
 * the first resume, and backPressed lets the host walk the WebView history before leaving.
 */
package com.example.demo_mikrobill_05

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

class Fragment_0 : Fragment() {
    lateinit var adapterWebView: AdapterWebView
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_0, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        fun intent(input:String){

        }
        adapterWebView = AdapterWebView(requireActivity(), view, ::intent)
    }

    override fun onResume() {
        super.onResume()
        // url stays null until something has been loaded, so the start page is requested only
        // once, not on every resume.
        if (adapterWebView.myWebView.url == null)
            adapterWebView.myWebView.loadUrl("https://demo.cashdesk.example//kassa")
    }


    /**
     * Returns true when it handled the back press by going back in the history; false leaves the
     * press to the caller.
     */
    fun backPressed():Boolean {
        return if ((adapterWebView.myWebView.canGoBack())) {
            adapterWebView.myWebView.goBack()
            true
        } else false
    }
}

/*
 * Lets the ViewPager hand horizontal drags to a CustomWebView that can still scroll that way; dx
 * is negated to match canScrollHor's left-negative direction.
 */
package com.example.demo_mikrobill_05

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.viewpager.widget.ViewPager

class CustomViewPager(context: Context?, attrs: AttributeSet?) : ViewPager(context!!, attrs) {
    override fun canScroll(v: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
        return if (v is CustomWebView) v.canScrollHor(-dx) else super.canScroll(v, checkV, dx, x, y)
    }
}

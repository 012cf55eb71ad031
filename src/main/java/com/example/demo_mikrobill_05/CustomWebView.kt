/*
 * A WebView that shares horizontal dragging with an ancestor three levels up: touches make that
 * ancestor stop intercepting, over-scrolling lets it intercept again, and canScrollHor reports
 * whether the content can still move left or right.
 */
package com.example.demo_mikrobill_05

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

class CustomWebView : WebView {

    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    //input:(direction<0 : left, >0 right)
    fun canScrollHor(direction:Int):Boolean {
        var result = true
        val currentHorizontalScroll = this.computeHorizontalScrollOffset();
        val maxHorizontalScroll = this.computeHorizontalScrollRange() - computeHorizontalScrollExtent()
        // With no overflow, e.g. range 1080 and extent 1080, nothing scrolls; the right edge
        // counts as reached one pixel early, at offset ≥ max−1.
        if (maxHorizontalScroll == 0) result= false
        else if (direction < 0 && currentHorizontalScroll <= 0) result = false
        else if (direction >= 0 && currentHorizontalScroll >= (maxHorizontalScroll-1)) result = false
        return result
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        parent.parent.parent.requestDisallowInterceptTouchEvent(false)
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        parent.parent.parent.requestDisallowInterceptTouchEvent(true)
        super.onTouchEvent(event)
        // Reports the event as consumed whatever the superclass returned.
        return true
    }
}

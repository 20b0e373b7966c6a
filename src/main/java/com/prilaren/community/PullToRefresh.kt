package com.prilaren.community

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat

/**
 * 自定义下拉刷新：包住 WebView。页面在顶部时向下拖动会拉下一个圆形指示器，
 * 松手时越过阈值就停住转圈并触发刷新，不够则收回；其余触摸原样交给 WebView。
 */
class PullToRefresh(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val density = resources.displayMetrics.density
    private val size = (40 * density).toInt()
    private val threshold = 72 * density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val circle = GradientDrawable().apply { shape = GradientDrawable.OVAL }
    private val indicator = ProgressBar(context).apply {
        isIndeterminate = true
        background = circle
        val pad = (8 * density).toInt()
        setPadding(pad, pad, pad, pad)
        elevation = 4 * density
        visibility = GONE
    }

    private var pageScrollTop: () -> Int = { 0 }
    private var onRefresh: (() -> Unit)? = null
    private var startY = 0f
    private var pulling = false
    private var refreshing = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Added after the WebView so that it is drawn above it.
        addView(indicator, LayoutParams(size, size, Gravity.CENTER_HORIZONTAL or Gravity.TOP))
    }

    fun setPageScrollTop(provider: () -> Int) { pageScrollTop = provider }

    fun setOnRefresh(listener: () -> Unit) { onRefresh = listener }

    fun setRefreshing(on: Boolean) {
        refreshing = on
        if (on) place(threshold) else indicator.visibility = GONE
    }

    fun applyTheme(dark: Boolean) {
        circle.setColor(ContextCompat.getColor(context, if (dark) R.color.panel_dark else R.color.panel_light))
        indicator.indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.brand))
    }

    private fun atTop(): Boolean = pageScrollTop() == 0 && !getChildAt(0).canScrollVertically(-1)

    /** Starts a pull on a downward move past the touch slop that begins while the page is at its top. */
    private fun track(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { startY = ev.y; pulling = false }
            MotionEvent.ACTION_MOVE ->
                if (!pulling && !refreshing && ev.y - startY > touchSlop && atTop()) pulling = true
        }
        return pulling
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = track(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        track(ev)
        if (!pulling) return true
        // The indicator follows the finger at half its speed.
        val dy = (ev.y - startY) / 2
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> place(dy)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                pulling = false
                if (ev.actionMasked == MotionEvent.ACTION_UP && dy >= threshold) {
                    setRefreshing(true)
                    onRefresh?.invoke()
                } else {
                    setRefreshing(false)
                }
            }
        }
        return true
    }

    private fun place(dy: Float) {
        indicator.visibility = VISIBLE
        indicator.translationY = dy.coerceIn(0f, threshold * 1.5f) - size
        indicator.rotation = dy
    }
}

package com.prilaren.community

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * 原生底部导航：取代网页自带的 .tabbar（由注入脚本隐藏），悬浮在同一位置。
 * 点其他 tab 选中并回调 onSelect，点当前 tab 回调 onReselect；sync 让选中项跟随当前网址。
 */
class BottomNav(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    class Tab(val path: String, val label: String, val icon: Int)

    private val tabs = listOf(
        Tab("/", "首页", R.drawable.ic_nav_home),
        Tab("/resources", "资源", R.drawable.ic_nav_resources),
        Tab("/servers", "服务器", R.drawable.ic_nav_servers),
        Tab("/wiki", "百科", R.drawable.ic_nav_wiki),
        Tab("/me", "我的", R.drawable.ic_nav_me),
    )
    private val density = resources.displayMetrics.density
    private val bar = GradientDrawable().apply { cornerRadius = 22 * density }
    private val pill = GradientDrawable().apply { cornerRadius = 16 * density }
    private var onSelect: ((Tab) -> Unit)? = null
    private var onReselect: (() -> Unit)? = null
    private var selected = -1
    private var dark = false

    init {
        orientation = HORIZONTAL
        background = bar
        val pad = (6 * density).toInt()
        setPadding(pad, pad, pad, pad)
        tabs.forEachIndexed { i, tab ->
            val item = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER
                addView(ImageView(context).apply { setImageResource(tab.icon) },
                    LayoutParams((22 * density).toInt(), (22 * density).toInt()))
                addView(TextView(context).apply { text = tab.label; textSize = 11f })
                setOnClickListener {
                    if (i == selected) onReselect?.invoke() else { select(i); onSelect?.invoke(tab) }
                }
            }
            addView(item, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        applyTheme(false)
    }

    fun setOnSelect(listener: (Tab) -> Unit) { onSelect = listener }

    fun setOnReselect(listener: () -> Unit) { onReselect = listener }

    /** Selects the tab that the URL's path belongs to, or none; calls no listener. */
    fun sync(url: String?) {
        val path = url?.let { Uri.parse(it).path }?.trimEnd('/')
        select(when {
            path == null -> -1
            path.isEmpty() -> 0
            else -> tabs.indexOfFirst { it.path != "/" && (path == it.path || path.startsWith(it.path + "/")) }
        })
    }

    fun applyTheme(dark: Boolean) {
        this.dark = dark
        bar.setColor(color(R.color.nav_bg_light, R.color.nav_bg_dark))
        bar.setStroke(density.toInt().coerceAtLeast(1), color(R.color.nav_line_light, R.color.nav_line_dark))
        pill.setColor(color(R.color.nav_pill_light, R.color.nav_pill_dark))
        select(selected)
    }

    private fun select(index: Int) {
        selected = index
        val on = ContextCompat.getColor(context, R.color.brand)
        val off = color(R.color.nav_off_light, R.color.nav_off_dark)
        for (i in tabs.indices) {
            val item = getChildAt(i) as LinearLayout
            val tint = if (i == index) on else off
            item.background = if (i == index) pill else null
            (item.getChildAt(0) as ImageView).imageTintList = ColorStateList.valueOf(tint)
            (item.getChildAt(1) as TextView).setTextColor(tint)
        }
    }

    private fun color(light: Int, darkId: Int) = ContextCompat.getColor(context, if (dark) darkId else light)
}

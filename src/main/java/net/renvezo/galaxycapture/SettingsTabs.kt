/*
 * Builds a tabbed settings screen inside a vertical LinearLayout: a TabLayout on top and a
 * FrameLayout below that holds one NestedScrollView per page, with only the selected page visible.
 * Callers add pages with page(), which returns the padded column to fill, then call restore() to
 * select the saved tab. save() writes the selected tab and each page's scroll offset into a Bundle
 * that a later instance receives as saved. A saved offset stays pending until its page is laid out
 * while visible, so a page that is never shown keeps reporting that offset.
 */
package net.renvezo.galaxycapture

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.annotation.StringRes
import androidx.core.widget.NestedScrollView

import com.google.android.material.tabs.TabLayout

class SettingsTabs(
    private val context: Context,
    root: LinearLayout,
    private val saved: Bundle?,
) {
    val tabs: TabLayout = TabLayout(context).apply {
        id = R.id.settings_tabs
        tabMode = TabLayout.MODE_AUTO
        isTabIndicatorFullWidth = false
    }
    private val content = FrameLayout(context)
    /**
     * pages and pendingScrolls are parallel lists that page() appends to together, so index i in
     * each refers to the same page and tab.
     */
    private val pages = mutableListOf<NestedScrollView>()

    // Saved scroll offsets that have not been applied to their page yet
    private val pendingScrolls = mutableListOf<Int?>()

    init {
        root.addView(
            tabs,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        // A height of 0 with weight 1 makes the content take all the height left below the tabs.
        root.addView(
            content,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ),
        )
        // A selection, whether by the user or by restore(), switches page visibility; reselecting
        // needs nothing because that page is already shown.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                show(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    fun page(@StringRes title: Int): LinearLayout {
        // The index is taken before appending, so it equals the position addTab gives this page's
        // tab, which show() and the saved keys rely on.
        val index = pages.size
        val scroll = NestedScrollView(context).apply { isFillViewport = true }
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 20 dp to pixels; at density 2.75 this is Math.round(55f) = 55 px on every
            // side.
            val padding = Math.round(20f * context.resources.displayMetrics.density)
            setPadding(padding, padding, padding, padding)
        }
        scroll.addView(body)
        pages += scroll
        val savedScroll = saved?.getInt("page_scroll_$index", 0) ?: 0
        // A missing or zero offset is stored as null, so save() reads the live scrollY for that
        // page instead.
        pendingScrolls += savedScroll.takeIf { it > 0 }
        content.addView(
            scroll,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        // Only the first page starts visible, matching the tab at position 0.
        scroll.visibility = if (index == 0) View.VISIBLE else View.GONE
        tabs.addTab(tabs.newTab().setText(title))
        if (savedScroll > 0) {
            // Restore the offset once the page is first laid out while visible
            scroll.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // A GONE or not yet measured page has zero height, so the listener keeps
                    // waiting, possibly until the user first switches to this tab.
                    if (scroll.visibility != View.VISIBLE || scroll.height == 0) return
                    scroll.scrollTo(0, savedScroll)
                    // Clearing the pending entry makes save() report the live scrollY from now on.
                    pendingScrolls[index] = null
                    scroll.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }
        return body
    }

    fun restore() {
        val selected = saved?.getInt("selected_tab", 0) ?: 0
        // Clamps the saved index to 0..pages.size-1; with no pages the upper bound is -1, the
        // lower clamp gives 0, and getTabAt returns null, so nothing is selected. Call it after
        // all pages are added.
        tabs.getTabAt(selected.coerceAtMost(pages.size - 1).coerceAtLeast(0))?.select()
    }

    fun save(out: Bundle) {
        // selectedTabPosition is -1 when no tab is selected, and that is stored as 0.
        out.putInt("selected_tab", tabs.selectedTabPosition.coerceAtLeast(0))
        for (index in pages.indices) {
            // A page that was never shown writes the offset it still owes instead of its current
            // scrollY of 0, so the offset survives a save made before the page is ever shown.
            out.putInt("page_scroll_$index", pendingScrolls[index] ?: pages[index].scrollY)
        }
    }

    private fun show(index: Int) {
        for (i in pages.indices) {
            pages[i].visibility = if (i == index) View.VISIBLE else View.GONE
        }
    }
}

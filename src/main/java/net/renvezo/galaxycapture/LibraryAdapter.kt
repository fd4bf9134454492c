/*
 * Adapts the activity's visible library list for a list view, building one card per entry whose
 * click opens that library's detail.
 */
package net.renvezo.galaxycapture

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.LinearLayout
import com.google.android.material.card.MaterialCardView
import java.util.ArrayList

/**
 * The list is read live, so the activity can change it in place before notifying the adapter.
 */
internal class LibraryAdapter(
    private val visible: ArrayList<LicensesActivity.Library>,
    private val activity: LicensesActivity,
) : BaseAdapter() {
    override fun getCount() = visible.size
    override fun getItem(position: Int) = visible[position]
    /**
     * Ids are positions, so they shift whenever the visible list changes.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, recycled: View?, parent: ViewGroup?): View {
        val library = visible[position]
        // A new card is built on every call; the recycled view is not reused.
        val card = MaterialCardView(activity)
        val stack = LinearLayout(activity)
        stack.orientation = LinearLayout.VERTICAL
        stack.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(16))
        card.addView(stack)
        stack.addView(activity.text(activity.title(library), true))
        // Second line is "version · license", or only the license when the version is blank.
        stack.addView(activity.text((if (TextCompatibility.isBlank(activity.version(library))) "" else "${activity.version(library)} · ") + library.license(), false))
        if (library.reference()) stack.addView(activity.text(activity.getString(R.string.legal_reference_only), false))
        card.setOnClickListener {
            activity.rememberList()
            activity.getSystemService(InputMethodManager::class.java)
                ?.hideSoftInputFromWindow(activity.root.windowToken, 0)
            activity.selected = library.id()
            activity.showDetail(library, null)
        }
        return card
    }
}

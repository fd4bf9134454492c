/*
 * Lists the libraries the app ships or builds against, read from the catalog asset licenses.json,
 * and shows one library's licence text at a time. The catalog holds "libraries" (id, name,
 * version, license, and reference for libraries that are built against but not shipped) and
 * "licenses", which maps each license id to its full text once. The list page and the detail page
 * both live under root; showDetail and showList swap them, so the list keeps its rows and search
 * while the detail is open. selected, the search text and both scroll positions are saved in
 * onSaveInstanceState and restored by onCreate.
 */
package net.renvezo.galaxycapture

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ListView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.widget.NestedScrollView
import androidx.core.widget.doAfterTextChanged

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView

import org.json.JSONObject

import java.util.ArrayList

import kotlin.math.roundToInt

class LicensesActivity : AppCompatActivity() {
    /**
     * One entry of the catalog's "libraries" array. The name and version are read through the
     * activity's title and version.
     */
    class Library(internal val entry: JSONObject) {
        fun id(): String = entry.getString("id")
        fun license(): String = entry.getString("license")
        fun reference() = entry.optBoolean("reference", false)
    }

    lateinit var root: LinearLayout
    /**
     * Id of the library whose detail is shown, or null while the list is shown.
     */
    var selected: String? = null
    private val libraries = ArrayList<Library>()
    // Rows shown by the adapter; filter refills it and notifies the adapter.
    private val visible = ArrayList<Library>()
    private var licenses = JSONObject()
    private val adapter = LibraryAdapter(visible, this)
    private lateinit var toolbar: MaterialToolbar
    private lateinit var listPage: LinearLayout
    private lateinit var list: ListView
    private lateinit var search: TextInputEditText
    private lateinit var empty: MaterialTextView
    private lateinit var detail: NestedScrollView
    // List scroll position saved by rememberList and reapplied by showList.
    private var listPosition = 0
    private var listTop = 0
    /**
     * Enabled only while the detail is shown, so system back returns to the list there and
     * finishes the activity from the list.
     */
    private val back = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = showList()
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        root = edgeToEdgeRoot()
        onBackPressedDispatcher.addCallback(this, back)
        toolbar = MaterialToolbar(this).apply {
            setTitle(R.string.legal_title)
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationContentDescription(R.string.legal_back)
            // The toolbar arrow acts as system back: list from the detail, finish from the list.
            setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        }
        root.addView(toolbar, LinearLayout.LayoutParams(MATCH_PARENT, dp(64)))
        listPage = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), 0, dp(20), 0)
        }
        root.addView(listPage, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        listPage.addView(text(getString(R.string.legal_distribution_notices), false))
        listPage.addView(text(getString(R.string.legal_catalog_hint), false))
        search = TextInputEditText(this).apply { id = R.id.license_search; isSingleLine = true }
        listPage.addView(TextInputLayout(this).also {
            it.hint = getString(R.string.legal_search)
            it.addView(search)
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(0, dp(12), 0, dp(12)) })
        empty = text(getString(R.string.legal_no_results), false)
        listPage.addView(empty)
        list = ListView(this).apply {
            id = R.id.license_list
            divider = ColorDrawable(Color.TRANSPARENT)
            dividerHeight = dp(12)
            adapter = this@LicensesActivity.adapter
            // The empty view takes the list's place whenever no row is visible.
            emptyView = empty
        }
        listPage.addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        detail = NestedScrollView(this).apply { visibility = View.GONE }
        root.addView(detail, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        if (!load()) {
            // The empty view then explains the failure instead of an empty search.
            empty.setText(R.string.legal_load_error)
            search.isEnabled = false
        }
        search.setText(state?.getString("search").orEmpty())
        // Filtering only follows user edits after the restored search has been applied once.
        filter()
        search.doAfterTextChanged { filter() }
        listPosition = state?.getInt("list_position") ?: 0
        listTop = state?.getInt("list_top") ?: 0
        list.setSelectionFromTop(listPosition, listTop)
        selected = state?.getString("selected")
        libraries.firstOrNull { it.id() == selected }?.let { showDetail(it, state) }
    }

    /**
     * Reads the catalog asset into libraries and licenses. A missing or malformed catalog leaves
     * libraries empty and returns false.
     */
    private fun load(): Boolean = try {
        val catalog = JSONObject(assets.open("licenses.json").bufferedReader().use { it.readText() })
        val entries = catalog.getJSONArray("libraries")
        licenses = catalog.getJSONObject("licenses")
        for (i in 0 until entries.length()) libraries += Library(entries.getJSONObject(i))
        true
    } catch (e: Exception) {
        Log.w("LicensesActivity", "Could not load the license catalog", e)
        libraries.clear()
        false
    }

    /**
     * Keeps the libraries whose name contains the search text, ignoring case and surrounding
     * whitespace.
     */
    private fun filter() {
        val query = TextCompatibility.strip(search.text.toString()).lowercase()
        visible.clear()
        libraries.filterTo(visible) { title(it).lowercase().contains(query) }
        adapter.notifyDataSetChanged()
    }

    fun title(library: Library): String = library.entry.getString("name")

    /**
     * A grouped entry may have no single version, in which case this is blank.
     */
    fun version(library: Library): String = library.entry.optString("version")

    fun rememberList() {
        listPosition = list.firstVisiblePosition
        listTop = list.getChildAt(0)?.top ?: 0
    }

    /**
     * Replaces the list with the library's detail. state is the saved Bundle when the detail is
     * restored after recreation, whose scroll offset is then reapplied, and null for a fresh open.
     */
    fun showDetail(library: Library, state: Bundle?) {
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(20))
        }
        body.addView(text(title(library), true))
        body.addView(text(listOf(version(library), library.license())
            .filterNot { TextCompatibility.isBlank(it) }.joinToString(" · "), false))
        if (library.reference()) body.addView(text(getString(R.string.legal_reference_only), false))
        body.addView(text(getString(R.string.legal_license_text), true).apply { setPadding(0, dp(16), 0, dp(8)) })
        body.addView(text(licenses.optString(library.license()), false).apply {
            id = R.id.license_text
            setTextIsSelectable(true)
        })
        body.addView(MaterialButton(ContextThemeWrapper(this, R.style.TonalActionTheme)).also {
            it.setText(R.string.legal_back)
            it.setOnClickListener { showList() }
        })
        detail.removeAllViews()
        detail.addView(body)
        toolbar.setTitle(R.string.license_detail)
        listPage.visibility = View.GONE
        detail.visibility = View.VISIBLE
        back.isEnabled = true
        val scroll = state?.getInt("detail_scroll") ?: 0
        // The offset can only be applied once the restored text has been laid out.
        detail.post { detail.scrollTo(0, scroll) }
    }

    private fun showList() {
        selected = null
        back.isEnabled = false
        toolbar.setTitle(R.string.legal_title)
        detail.visibility = View.GONE
        detail.removeAllViews()
        listPage.visibility = View.VISIBLE
        list.setSelectionFromTop(listPosition, listTop)
    }

    /**
     * Builds a title (TitleMedium) or a body line (BodyMedium in colorOnSurfaceVariant).
     */
    fun text(value: String, title: Boolean) = MaterialTextView(this).also {
        it.text = value
        if (title) it.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium) else {
            it.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
            it.setTextColor(MaterialColors.getColor(it, com.google.android.material.R.attr.colorOnSurfaceVariant))
        }
        it.setPadding(0, dp(4), 0, 0)
    }

    override fun onSaveInstanceState(out: Bundle) {
        // While the detail is shown, the list position was already remembered when it opened.
        if (selected == null) rememberList()
        out.putString("selected", selected)
        out.putString("search", search.text.toString())
        out.putInt("list_position", listPosition)
        out.putInt("list_top", listTop)
        out.putInt("detail_scroll", detail.scrollY)
        super.onSaveInstanceState(out)
    }

    fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()
}

/*
 * Drives LicensesActivity under Robolectric. One test lists the catalog, filters it by search
 * text, opens a license detail, recreates the activity and then goes back. The other test swaps
 * the activity's load() for a shadow that returns false and expects the load error text on screen.
 * The shows helper searches the whole view tree, so a text can be found without knowing which view
 * holds it.
 */
package net.renvezo.galaxycapture

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class LicensesActivityTest {
    @Test
    fun searchOpensDetailAndBackReturnsToList() {
        val controller = Robolectric.buildActivity(LicensesActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.findViewById<ListView>(R.id.license_list)!!
        // Names are read through activity.title, so they are compared as the activity renders them
        // rather than as raw Library fields.
        val names = (0 until list.adapter.count).map { activity.title(list.adapter.getItem(it) as LicensesActivity.Library) }
        assertTrue("DexKit" in names && "libxposed API" in names)
        val search = activity.findViewById<EditText>(R.id.license_search)!!
        search.setText("no such library")
        // A query that matches nothing must leave the no-results text visible somewhere under the
        // decor view.
        assertTrue(shows(activity.window.decorView, activity.getString(R.string.legal_no_results)))
        // The lower-case query is expected to keep DexKit as row 0, since the detail opened from
        // that row must contain the LGPL heading.
        search.setText("dexkit")
        // This row view comes fresh from getView and is never placed in the list, so the click
        // only works if the adapter attaches a click handler to each row view itself.
        list.adapter.getView(0, null, list).performClick()
        assertTrue(activity.findViewById<TextView>(R.id.license_text)!!.text.contains("GNU LESSER GENERAL PUBLIC LICENSE"))
        // The open detail and the search survive recreation; back then returns to the filtered list.
        val again = controller.recreate().get()
        assertTrue(again.findViewById<TextView>(R.id.license_text)!!.isShown)
        again.onBackPressedDispatcher.onBackPressed()
        // After back, the detail view must be gone from the hierarchy entirely, not merely hidden.
        assertNull(again.findViewById<View>(R.id.license_text))
        assertTrue(again.findViewById<View>(R.id.license_list)!!.isShown)
        // The query restored by recreation must still be in place after leaving the detail.
        assertEquals("dexkit", again.findViewById<EditText>(R.id.license_search)!!.text.toString())
    }

    @Test
    @Config(shadows = [BrokenCatalog::class], instrumentedPackages = ["net.renvezo.galaxycapture"])
    fun catalogThatFailsToLoadShowsTheError() {
        // With BrokenCatalog installed, load() answers false, which stands for a catalog that
        // cannot be read.
        val activity = Robolectric.buildActivity(LicensesActivity::class.java).setup().get()
        assertTrue(shows(activity.window.decorView, activity.getString(R.string.legal_load_error)))
    }

    /**
     * True only when the view is shown and is either a TextView with exactly this text or a
     * ViewGroup with such a descendant. Because isShown requires every ancestor to be visible,
     * text on a hidden page does not count.
     */
    private fun shows(view: View, text: String): Boolean = view.isShown &&
        (view is TextView && view.text.toString() == text ||
            view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) })

    // Stands in for a missing or unreadable catalog asset.
    @Implements(LicensesActivity::class, isInAndroidSdk = false)
    class BrokenCatalog : ShadowActivity() {
        // Replaces LicensesActivity.load for this test only; the instrumentedPackages setting lets
        // Robolectric shadow the app's own class.
        @Implementation
        fun load() = false
    }
}

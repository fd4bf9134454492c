/*
 * Exercises MainActivity's settings screen under Robolectric. SDK_INT is forced to 36 before setup
 * and restored after each test. Tests find views by the string they display and click them, idling
 * the main looper after each click so that posted work runs before any assertion. The tests check
 * four things: option switches write the "config" preferences and broadcast
 * HookRuntime.CONFIG_CHANGED to each host package; the master and recording volume switches enable
 * the dependent rows and sliders; tab and scroll position survive recreation; and the status text
 * and reset dialog behave as expected.
 */
package net.renvezo.galaxycapture

import android.content.DialogInterface
import android.os.Build
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView

import com.google.android.material.slider.Slider
import com.google.android.material.tabs.TabLayout

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Captured before open changes it, so restoreSdk can put back the runner's own value.
     */
    private val sdk = Build.VERSION.SDK_INT
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preference file the activity writes; mode 0 is MODE_PRIVATE.
     */
    private val config = app.getSharedPreferences("config", 0)
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * A getter rather than a stored value, because controller.recreate replaces the activity
     * instance.
     */
    private val activity get() = controller.get()

    // Android 16 shows the full settings.
    @Before
    fun open() {
        // Must be set before setup, while the activity is still to be created.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 36)
        controller.setup()
    }

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    @Test
    fun optionSwitchWritesConfigAndNotifiesHosts() {
        click(R.string.master_off)
        // Drops the broadcasts caused by the master switch, so notified sees only those from the
        // countdown click.
        shadowOf(app).clearBroadcastIntents()
        click(R.string.countdown)
        // The read defaults to true, so passing requires the click to have stored false
        // explicitly.
        assertFalse(config.getBoolean("countdown", true))
        // Expects one broadcast per host package, in this order.
        assertEquals(listOf("android", "com.android.systemui", "com.samsung.android.app.smartcapture"), notified())
        click(R.string.licenses)
        assertEquals(LicensesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun masterSwitchEnablesAndUndimsTheOptionRows() {
        val row = find<TextView>(R.string.countdown)
        // Until the master switch is on, the row is disabled and dimmed through its own alpha or
        // an ancestor's.
        assertFalse(row.isEnabled)
        assertTrue(dimmed(row))
        click(R.string.master_off)
        assertTrue(row.isEnabled)
        assertFalse(dimmed(row))
    }

    @Test
    fun recordingVolumeGatesTheSliders() {
        click(R.string.master_off)
        val sliders = views(activity.window.decorView).filterIsInstance<Slider>()
        // Expects exactly two sliders, both disabled until recording volume is switched on.
        assertEquals(listOf(false, false), sliders.map { it.isEnabled })
        click(R.string.recording_volume)
        assertEquals(listOf(true, true), sliders.map { it.isEnabled })
    }

    @Test
    fun tabAndScrollSurviveRecreation() {
        activity.findViewById<TabLayout>(R.id.settings_tabs)!!.getTabAt(1)!!.select()
        // Lets any posted page change finish before the shown page is scrolled.
        shadowOf(getMainLooper()).idle()
        shownPage().scrollTo(0, 300)
        controller.recreate()
        shadowOf(getMainLooper()).idle()
        assertEquals(1, activity.findViewById<TabLayout>(R.id.settings_tabs)!!.selectedTabPosition)
        // The restored page must keep the 300 px scroll offset.
        assertEquals(300, shownPage().scrollY)
    }

    @Test
    fun statusRefreshAndResetDialog() {
        // Only systemui gets a status, so the framework and samsung lines should show the
        // not-loaded string.
        app.getSharedPreferences("status", 0).edit().putString("systemui", "Ready").commit()
        config.edit().putString("reset", "old").commit()
        click(R.string.refresh)
        val missing = activity.getString(R.string.not_loaded)
        // The whole status is one text, with parts joined by blank lines in framework, systemui,
        // samsung order.
        assertTrue(views(activity.window.decorView).any { it is TextView && it.text.toString() ==
            "${activity.getString(R.string.status)}\n\nframework: $missing\n\nsystemui: Ready\n\nsamsung: $missing" })
        click(R.string.reset_guard)
        // Lets the dialog show, so that getLatestDialog returns it.
        shadowOf(getMainLooper()).idle()
        shadowOf(app).clearBroadcastIntents()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        // Any value other than "old" passes; the test does not pin down what the reset writes.
        assertTrue(config.getString("reset", "old") != "old")
        // Confirming the reset is expected to notify all three hosts again.
        assertEquals(3, notified().size)
    }

    /**
     * Returns the target package of each config-changed broadcast, in send order.
     */
    private fun notified() = shadowOf(app).broadcastIntents.filter { it.action == HookRuntime.CONFIG_CHANGED }.map { it.`package` }

    /**
     * Lists the view and all its descendants depth-first, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Returns the first view of type T whose text equals the string resource; first throws
     * NoSuchElementException when none matches.
     */
    private inline fun <reified T : TextView> find(text: Int) =
        views(activity.window.decorView).filterIsInstance<T>().first { it.text.toString() == activity.getString(text) }

    private fun click(text: Int) {
        find<TextView>(text).performClick()
        shadowOf(getMainLooper()).idle()
    }

    /**
     * A view counts as dimmed when it or any ancestor has alpha below 1, since a parent's alpha
     * also fades its children.
     */
    private fun dimmed(view: View): Boolean = view.alpha < 1f || (view.parent as? View)?.let { dimmed(it) } == true

    /**
     * The visible NestedScrollView, which is the page of the selected tab.
     */
    private fun shownPage() = views(activity.window.decorView).filterIsInstance<NestedScrollView>().first { it.isShown }
}

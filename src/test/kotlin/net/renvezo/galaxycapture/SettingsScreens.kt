/*
 * Renders the app's screens with native graphics at a fixed phone size and writes each one as a
 * PNG. settingsTabs forces SDK 36 and saves every tab, olderScreenshots uses the runner's own SDK,
 * and licenses saves the list and then the detail opened from the first row. save idles the main
 * looper and draws the decor view. For MainActivity it also draws the shown scroll page's content
 * whole, when that content is taller than the page.
 */
package net.renvezo.galaxycapture

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import androidx.core.widget.NestedScrollView

import com.google.android.material.tabs.TabLayout

import java.io.File

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the settings app in Robolectric and saves a PNG of each of its screens under
 * target/screens/, a settings page taller than the screen also whole (NAME-full.png). Left out of
 * the test run; run it with `mvn -B -ntp test -Dtest=SettingsScreens -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsScreens {
    /**
     * Captured before a test changes it, so restoreSdk can put back the runner's value.
     */
    private val sdk = Build.VERSION.SDK_INT

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    @Test
    fun settingsTabs() {
        // Android 16 gets the full settings.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 36)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.settings_tabs)!!
        for (i in 0 until tabs.tabCount) {
            tabs.getTabAt(i)!!.select()
            // Each name uses the tab index and lower-cased tab text, for example settings-0-<tab
            // text>.
            save(activity, "settings-$i-${tabs.getTabAt(i)!!.text.toString().lowercase()}")
        }
    }

    // Android 15 gets only the older screenshot options.
    @Test
    fun olderScreenshots() = save(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "settings-older-screenshots")

    @Test
    fun licenses() {
        val activity = Robolectric.buildActivity(LicensesActivity::class.java).setup().get()
        save(activity, "licenses")
        val list = activity.findViewById<ListView>(R.id.license_list)!!
        // Clicks the first row as built by getView, which opens its detail.
        list.adapter.getView(0, null, list).performClick()
        save(activity, "license-detail")
    }

    private fun save(activity: Activity, name: String) {
        // Lets posted layout and tab changes finish before drawing.
        shadowOf(getMainLooper()).idle()
        write(activity.window.decorView, name)
        // Only the first shown NestedScrollView whose child is taller than itself is drawn whole,
        // from that child at its full height.
        if (activity is MainActivity) views(activity.window.decorView).filterIsInstance<NestedScrollView>()
            .firstOrNull { it.isShown && it.getChildAt(0).height > it.height }?.let { write(it.getChildAt(0), "$name-full") }
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun write(view: View, name: String) {
        // The bitmap takes the view's laid-out size; createBitmap throws IllegalArgumentException
        // if either dimension is zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory; mkdirs creates target/screens when it is
        // missing.
        File("target/screens/$name.png").apply { parentFile!!.mkdirs() }.outputStream().use {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}

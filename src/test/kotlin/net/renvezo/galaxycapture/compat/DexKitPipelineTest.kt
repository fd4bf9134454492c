/*
 * Runs the symbol-map pipeline under Robolectric. GenerationStore saves a map of declared names to
 * real names, keyed by target package and version code. The content provider registered in setUp
 * serves that map at DexSymbols.URI through its "status" and "symbols" calls. DexSymbols, once
 * configured with a context that reports the target package, turns declared class, method and
 * field names into the members of Renamed. Tests that go through the provider need setUp to have
 * run first, and most of them also install a package version before saving a map.
 */
package net.renvezo.galaxycapture.compat

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Lookup target whose member names differ from the declared ones: q is a field that always holds
 * null, h returns it, and z takes a String and does nothing, so a method lookup must match
 * parameter types as well as names.
 */
class Renamed {
    private val q: Any? = null
    fun h(): Any? = q
    fun z(value: String) = Unit
}

@RunWith(RobolectricTestRunner::class)
class DexKitPipelineTest {
    private val app = RuntimeEnvironment.getApplication()
    private val samsung = "com.samsung.android.app.smartcapture"
    /**
     * Reports the target package as its own, so DexSymbols.configure(host) acts as if it runs
     * inside that app.
     */
    private val host = object : ContextWrapper(app) {
        override fun getPackageName(): String = samsung
    }
    /**
     * Keys start with C:, M: or F: for a class, method or field. The provider's status reports 4
     * for this map, which has five keys, one with a null value.
     */
    private val symbols = mapOf(
        "C:x.Builder" to Renamed::class.java.name,
        "M:x.Builder#create()" to "h",
        "M:x.Builder#update(java.lang.String)" to "z",
        "F:x.Builder#params" to "q",
        "F:x.Builder#gone" to null,
    )

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(DexKitProvider::class.java, "net.renvezo.galaxycapture.dexkit")
    }

    /**
     * Installs the target package at the given version code. A second call with a new code is how
     * hostGetsOnlyAFreshMap makes a saved map stale.
     */
    private fun install(versionCode: Long) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = samsung
            longVersionCode = versionCode
            applicationInfo = ApplicationInfo().apply { packageName = samsung }
        },
    )

    /**
     * The non-null assertion turns a null reply from the provider into a test failure instead of
     * an empty bundle.
     */
    private fun call(method: String, arg: String? = null) =
        app.contentResolver.call(DexSymbols.URI, method, arg, null)!!

    @Test
    fun generationGoesStaleWithVersionModuleOrSchema() {
        GenerationStore.save(app, samsung, 7L, symbols)
        // A map counts as fresh only for the version code it was saved with, so 7 returns it and 8
        // returns null.
        assertEquals(symbols, GenerationStore.fresh(app, samsung, 7L))
        assertNull(GenerationStore.fresh(app, samsung, 8L))
        // The store keeps one JSON string per package in the "dexkit" preferences file.
        val preferences = app.getSharedPreferences("dexkit", Context.MODE_PRIVATE)
        val stored = preferences.getString(samsung, null)!!
        for (field in listOf("module", "schema")) {
            // Each pass starts from the untouched JSON, so only one field differs per pass, and
            // each field alone must make the entry stale.
            preferences.edit().putString(samsung, JSONObject(stored).put(field, 0).toString()).commit()
            assertNull(field, GenerationStore.fresh(app, samsung, 7L))
        }
    }

    @Test
    fun statusWithoutInstalledTargetIsEmpty() {
        // With nothing installed the status bundle has no entries.
        assertTrue(call("status").isEmpty)
    }

    @Test
    fun hostGetsOnlyAFreshMap() {
        install(7L)
        GenerationStore.save(app, samsung, 7L, symbols)
        assertEquals("h", call("symbols", samsung).getString("M:x.Builder#create()"))
        assertEquals(4, call("status").getInt(samsung))
        install(8L)
        // Once version 8 is installed, the map saved for 7 is no longer served, and the reply is
        // empty rather than holding the old names.
        assertTrue(call("symbols", samsung).isEmpty)
    }

    @Test
    fun lookupsFollowTheHostMap() {
        install(7L)
        GenerationStore.save(app, samsung, 7L, symbols)
        DexSymbols.configure(host)
        val type = Renamed::class.java
        // The declared class name resolves to Renamed, and compatibleName maps it back.
        assertSame(type, DexSymbols.findClass("x.Builder", false, type.classLoader))
        assertEquals("x.Builder", type.compatibleName())
        assertEquals("q", type.compatibleDeclaredField("params").name)
        assertEquals("h", DexSymbols.declaredMethod(type, "create").name)
        // The String parameter type is part of the lookup, and compatibleName on the found method
        // gives back the declared name.
        val update = type.compatibleDeclaredMethod("update", String::class.java)
        assertEquals("z", update.name)
        assertEquals("update", update.compatibleName())
    }

    @Test
    fun namesPassThroughWithoutAMap() {
        // No package is installed and no map is saved, so every lookup falls back to the name it
        // was given.
        DexSymbols.configure(host)
        val type = Renamed::class.java
        assertSame(type, DexSymbols.findClass(type.name, false, type.classLoader))
        assertEquals(type.name, type.compatibleName())
        assertEquals("q", type.compatibleDeclaredField("q").name)
        assertEquals("z", type.compatibleDeclaredMethod("z", String::class.java).compatibleName())
    }
}

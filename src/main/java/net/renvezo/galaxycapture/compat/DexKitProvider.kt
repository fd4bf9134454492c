package net.renvezo.galaxycapture.compat

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import java.io.File
import org.json.JSONObject

/**
 * "status" resolves every installed target and answers, per target with a generation, how many
 * names it maps; "symbols" (arg: the host package) answers that package's map, one string entry
 * per key.
 */
class DexKitProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val context = requireNotNull(context)
        return when (method) {
            "status" -> Bundle().apply {
                for (target in DexKitConfig.TARGETS) {
                    symbols(context, target)?.let { map -> putInt(target, map.values.count { it != null }) }
                }
            }
            "symbols" -> Bundle().apply {
                symbols(context, requireNotNull(arg))?.forEach { (key, value) -> putString(key, value) }
            }
            else -> null
        }
    }

    /**
     * A fresh generation is reused; otherwise an installed target with a profile for this SDK and
     * version is explored again and stored. Null when the package is not installed or has no
     * profile.
     */
    @Synchronized
    private fun symbols(context: Context, packageName: String): Map<String, String?>? {
        val versionCode = try {
            context.packageManager.getPackageInfo(packageName, 0).longVersionCode
        } catch (_: PackageManager.NameNotFoundException) {
            return null
        }
        GenerationStore.fresh(context, packageName, versionCode)?.let { return it }
        val sdk = Build.VERSION.SDK_INT
        if (packageName !in DexKitConfig.PROFILE_PACKAGES[sdk].orEmpty() ||
            versionCode !in DexKitConfig.KNOWN_VERSIONS[packageName].orEmpty()
        ) return null
        // The shipped profiles carry an empty sha256, which no APK digest equals, so explore
        // always checks the names against the installed APK.
        val profile = context.assets.open("dexkit/$sdk/$packageName.json")
            .bufferedReader().use { JSONObject(it.readText()) }
        val apk = File(context.packageManager.getApplicationInfo(packageName, 0).sourceDir)
        return DexKitEngine.explore(apk, profile).also {
            GenerationStore.save(context, packageName, versionCode, it)
        }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0
}

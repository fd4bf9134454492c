package net.renvezo.galaxycapture.compat

import android.content.Context
import java.security.MessageDigest
import org.json.JSONObject

/**
 * One generation per target package: the explored symbols with the target version code, module
 * version and schema they were made for, kept as JSON in the "dexkit" preferences.
 */
object GenerationStore {
    private const val PREFERENCES = "dexkit"

    /**
     * The stored symbols, or null when there are none or a new target version, MODULE_VERSION or
     * SCHEMA made them stale.
     */
    fun fresh(context: Context, packageName: String, versionCode: Long): Map<String, String?>? {
        val stored = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(packageName, null) ?: return null
        val generation = JSONObject(stored)
        if (generation.getLong("version") != versionCode ||
            generation.getInt("module") != DexKitConfig.MODULE_VERSION ||
            generation.getInt("schema") != DexKitConfig.SCHEMA
        ) return null
        val symbols = generation.getJSONObject("symbols")
        return symbols.keys().asSequence().associateWith {
            if (symbols.isNull(it)) null else symbols.getString(it)
        }
    }

    fun save(context: Context, packageName: String, versionCode: Long, symbols: Map<String, String?>) {
        val generation = JSONObject()
            .put("version", versionCode)
            .put("module", DexKitConfig.MODULE_VERSION)
            .put("schema", DexKitConfig.SCHEMA)
            // JSONObject.put drops a key given null, so unresolved keys are kept as NULL.
            .put("symbols", JSONObject().apply { symbols.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } })
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(packageName, generation.toString())
            .commit()
    }

    /**
     * Lowercase SHA-256 hex of the UTF-8 text.
     */
    fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
}

/*
 * Content provider that exposes the module configuration only through call(); query, insert,
 * delete and update all throw. call dispatches on the method name, and each branch applies its own
 * caller check: glass_export serves a signature-checked companion app, native_settings accepts
 * settings written back by the capture app, and status stores reports from the system uid,
 * systemui or the capture app. Settings live in the "config" preferences and process reports in
 * "status", stamped with the current boot_count. The config branch derives framework_ready by
 * comparing that stamp with the live boot_count.
 */
package net.renvezo.galaxycapture

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process
import android.provider.Settings

class ConfigProvider : ContentProvider() {

  companion object {
    const val PERMISSION = "net.example.galaxycapture.permission.CONFIG"
    @JvmField
    val URI: Uri = Uri.parse("content://net.example.galaxycapture.config")
  }

  override fun onCreate(): Boolean = true

  override fun call(method: String, arg: String?, data: Bundle?): Bundle? {
    // Handled before the null-context fallback, so a missing context throws here instead of
    // returning an empty bundle.
    if (method == "glass_export") {
      val context = requireNotNull(context)
      // SHA-256 digest of the companion app's signing certificate
      val key =
        "e19cfbca86a4988919d8eb58a9655518a126f3d2d96f03cf96285438364bad7e".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
      // Dividing the uid by 100000 gives the Android user id, so only callers in user 0 pass, and
      // both the package name and its SHA-256 certificate must match.
      if (
        Binder.getCallingUid() / 100000 != 0 || callingPackage != "net.example.galaxyglass" ||
          !context.packageManager.hasSigningCertificate("net.example.galaxyglass", key, PackageManager.CERT_INPUT_SHA256)
      ) {
        throw SecurityException("Galaxy Glass Tools only")
      }
      val preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE)
      // True only when the module is enabled (default false) and this control is on (default
      // true).
      return Bundle().apply {
        putBoolean(
          "glass_capture_controls",
          preferences.getBoolean("enabled", false) &&
            preferences.getBoolean("glass_capture_controls", true),
        )
      }
    }
    // Every branch below returns an empty bundle when the context is null.
    val context = context ?: return Bundle.EMPTY
    if (method == "config") {
      val preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE)
      return Bundle().apply {
        CaptureSettings.all().forEach { putBoolean(it.key(), preferences.getBoolean(it.key(), it.defaultValue())) }
        // Volumes default to 100 and are clamped both when read here and when stored.
        listOf("media_volume", "mic_volume").forEach { putInt(it, AudioLevels.clamp(preferences.getInt(it, 100))) }
        putString("reset", preferences.getString("reset", ""))
        val status = context.getSharedPreferences("status", Context.MODE_PRIVATE)
        // Yields -1 when boot_count is absent, which forces framework_ready to false.
        val expected = Settings.Global.getInt(context.contentResolver, "boot_count", -1)
        val value = status.getString("framework", "").orEmpty()
        putBoolean(
          "framework_ready",
          expected >= 0 && status.getInt("framework_boot", -2) == expected &&
            (value.startsWith("Ready") || value.startsWith("Recording")),
        )
      }
    }
    val caller = Binder.getCallingUid()
    if (method == "apply_screenshot_analysis_quota") {
      // No uid filter is applied here; the caller's uid and pid are handed to the quota helper.
      val applied = ScreenshotAnalysisQuota.applyToCaller(context, caller, Binder.getCallingPid())
      return Bundle().apply { putBoolean("applied", applied) }
    }
    val packages = context.packageManager.getPackagesForUid(caller)
    // trustedCaller gates only the status branch; native_settings checks the smartcapture package
    // on its own.
    val trustedCaller =
      caller == Process.SYSTEM_UID ||
        (
          packages != null &&
            (
              packages.contains("com.android.systemui") ||
                packages.contains("com.samsung.android.app.smartcapture")
              )
          )
    // Only keys present in data are written, so absent keys keep their stored values.
    if (method == "native_settings" && packages?.contains("com.samsung.android.app.smartcapture") == true && data != null) {
      val editor = context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
      listOf("media_volume", "mic_volume").forEach {
        if (data.containsKey(it)) editor.putInt(it, AudioLevels.clamp(data.getInt(it)))
      }
      CaptureSettings.all().forEach {
        if (data.containsKey(it.key())) editor.putBoolean(it.key(), data.getBoolean(it.key()))
      }
      editor.apply()
      // Root is requested only when the bundle explicitly sets the CPU limit to true.
      if (data.getBoolean(CaptureSettings.SCREENSHOT_ANALYSIS_CPU_LIMIT.key(), false)) {
        ScreenshotAnalysisQuota.requestRoot()
      }
      Startup.notifyHosts(context)
      return Bundle.EMPTY
    }
    // Any other method name, or a status call from an untrusted caller or without arg, throws.
    if (method != "status" || !trustedCaller || arg == null) throw SecurityException("Unsupported provider operation")
    val process = when {
      caller == Process.SYSTEM_UID -> "framework"
      // Reaching here with a non-system uid means trustedCaller matched a package, so packages is
      // non-null.
      packages!!.contains("com.android.systemui") -> "systemui"
      else -> "samsung"
    }
    context.getSharedPreferences("status", Context.MODE_PRIVATE).edit()
      .putString(process, arg.take(1500))
      .putInt("${process}_boot", Settings.Global.getInt(context.contentResolver, "boot_count", -1))
      .putLong("${process}_time", System.currentTimeMillis())
      .apply()
    return Bundle.EMPTY
  }

  override fun query(
    uri: Uri,
    projection: Array<out String>?,
    selection: String?,
    selectionArgs: Array<out String>?,
    sortOrder: String?,
  ): Cursor? {
    throw UnsupportedOperationException()
  }

  override fun getType(uri: Uri): String? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? {
    throw UnsupportedOperationException()
  }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
    throw UnsupportedOperationException()
  }

  override fun update(
    uri: Uri,
    values: ContentValues?,
    selection: String?,
    selectionArgs: Array<out String>?,
  ): Int {
    throw UnsupportedOperationException()
  }
}

/*
 * Registers a listener for the Xposed framework service binding and logs connects and disconnects
 * tagged with the package name. DexSymbols.configure runs on every register call, before the
 * once-per-process check. Service metadata is read on a lazily created serial background executor,
 * and RuntimeExceptions are logged there instead of thrown.
 */
package net.renvezo.galaxycapture

import android.content.Context
import android.util.Log
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.util.concurrent.atomic.AtomicBoolean
import net.renvezo.galaxycapture.compat.DexSymbols

object FrameworkServiceConnection {
  private const val TAG = "OneUIModsBinder"
  private val registered = AtomicBoolean()
  private val worker by lazy { BackgroundExecutors.serial("XposedServiceMetadata", true) }

  fun register(context: Context) {
    DexSymbols.configure(context)
    // compareAndSet lets only the first caller register, even when calls run concurrently.
    if (!registered.compareAndSet(false, true)) return
    val packageName = context.packageName
    XposedServiceHelper.registerListener(
      object : XposedServiceHelper.OnServiceListener {
        override fun onServiceBind(service: XposedService) {
          // Metadata is read on the worker rather than in the callback, and a failure is logged as
          // METADATA_UNAVAILABLE.
          worker.execute {
            try {
              Log.i(
                TAG,
                "CONNECTED $packageName api=${service.apiVersion} framework=${service.frameworkName} " +
                  "version=${service.frameworkVersionCode}",
              )
            } catch (t: RuntimeException) {
              Log.w(TAG, "METADATA_UNAVAILABLE $packageName", t)
            }
          }
        }

        override fun onServiceDied(service: XposedService) {
          Log.w(TAG, "DISCONNECTED $packageName")
        }
      },
    )
  }
}

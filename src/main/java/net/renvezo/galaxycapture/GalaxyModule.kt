package net.renvezo.galaxycapture

import android.app.Application
import android.app.Instrumentation
import android.content.Context
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks
import net.renvezo.galaxycapture.hook.Reflect

/**
 * The module entry that LSPosed creates once in each process of the scope (META-INF/xposed). A host
 * starts once it has a context: system_server when ActivityManagerService is ready, an app once its
 * Application is created. Each feature installs on its own, so one that fails is logged and the
 * others still run.
 */
class GalaxyModule : XposedModule() {
    private var processName = ""
    private var started = false
    internal var runtime: HookRuntime? = null
    internal var indicator: RightRecordingIndicator? = null
    internal var owners: SamsungRecorderOwners? = null

    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        processName = param.processName
        Hooks.attach(this)
    }

    override fun onSystemServerLoaded(param: XposedModuleInterface.SystemServerLoadedParam) {
        attempt("framework start") {
            val services = Reflect.findClass("com.android.server.am.ActivityManagerService", param.classLoader)
            Hooks.hookAllMethods(services, "systemReady", object : HookCallback() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    val thread = Reflect.callStaticMethod(
                        Reflect.findClass("android.app.ActivityThread", null), "currentActivityThread")
                    start("framework", Reflect.callMethod(thread, "getSystemContext") as Context, services.classLoader!!)
                }
            })
        }
    }

    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        val host = when (param.packageName) {
            "com.android.systemui" -> "systemui"
            SamsungRecorderOwners.PACKAGE -> "samsung"
            else -> return
        }
        attempt("$host start") {
            val create = Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java)
            Hooks.hook(create, object : HookCallback() {
                override fun afterHookedMethod(p: MethodHookParam) {
                    start(host, p.args[0] as Context, param.classLoader)
                }
            })
        }
    }

    private fun start(host: String, context: Context, loader: ClassLoader) {
        if (started) return
        started = true
        if (processName == ScreenshotAnalysisQuota.WORKER_PROCESS) {
            ScreenshotAnalysisQuota.installWorkerHook(context, loader)
            return
        }
        val rt = HookRuntime(context, host).also { runtime = it }
        // Below Android 16 only the screenshot features apply, as the settings app shows.
        val older = HookCompatibility.usesScreenshotCompatibility()
        when (host) {
            "framework" -> if (!older) attempt("target bridge") { TargetBridge.serve(rt) }
            "systemui" -> {
                if (!older) attempt("recording indicator") { indicator = RecordingIndicator.install(rt, loader, null) }
                if (!older) attempt("window recording") {
                    Hooks.hookAllMethods(
                        Reflect.findClass("com.android.systemui.screenrecord.ScreenMediaRecorder", loader), "start", SystemUiHook(rt))
                }
                attempt("Samsung capture standby") { SamsungCaptureStandby.install(rt) }
                attempt("screenshot standby") { SystemScreenshotStandby.install(rt) }
            }
            "samsung" -> {
                GameScreenshotToolbar.install(rt, loader)
                attempt("settings") {
                    SamsungSettingsUi.install(
                        loader, if (older) CaptureSettings.OLDER_SCREENSHOT_TOGGLES.map { it.key() }.toSet() else null)
                }
                if (older) return
                attempt("capture controls") { CaptureControls.install(rt, loader) }
                attempt("recording volume") { RecordingVolume.install(rt, loader) }
                attempt("audio labels") { SamsungAudioUi.install(rt, loader) }
                attempt("recording picker") { SamsungRecordingUi.install(rt, loader) }
                attempt("recording target") { SamsungSelection.install(rt, loader) }
                if (processName == SamsungRecorderOwners.PROCESS) {
                    attempt("recorder owners") { owners = SamsungRecorderOwners.start(context, loader) }
                }
            }
        }
    }

    private inline fun attempt(part: String, install: () -> Unit) {
        runCatching(install).onFailure { Hooks.log("GalaxyCapture $part unavailable: $it") }
    }
}

package net.renvezo.galaxycapture

import android.app.Application
import android.app.Instrumentation
import android.content.Context
import android.os.Handler
import android.os.Looper
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import java.lang.ref.WeakReference
import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks
import net.renvezo.galaxycapture.hook.Reflect

/**
 * The module entry that LSPosed creates once in each process of the scope (META-INF/xposed). A host
 * starts once it has a context: system_server when ActivityManagerService is ready, an app once its
 * Application is created. Each feature installs on its own, so one that fails is logged and the
 * others still run. When the module package is replaced, the framework hot-reloads it: this entry
 * retires once every part is idle, and the new code starts the same host.
 */
class GalaxyModule : XposedModule() {
    private var processName = ""
    // The host, context and loader this entry started with; a hot reload hands them on.
    private var startedWith: Array<Any?>? = null
    internal var runtime: HookRuntime? = null
    internal var indicator: RightRecordingIndicator? = null
    internal var owners: SamsungRecorderOwners? = null

    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        processName = param.processName
        Hooks.attach(this)
    }

    override fun onSystemServerStarting(param: XposedModuleInterface.SystemServerStartingParam) {
        attempt("framework start") {
            val activityManagerService = Reflect.findClass("com.android.server.am.ActivityManagerService", param.classLoader)
            Hooks.hookAllMethods(activityManagerService, "systemReady", object : HookCallback() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    val thread = Reflect.callStaticMethod(
                        Reflect.findClass("android.app.ActivityThread", null), "currentActivityThread")
                    start("framework", Reflect.callMethod(thread, "getSystemContext") as Context, activityManagerService.classLoader!!)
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

    /** Hands this host to the new code once every part is idle; while one is busy the reload is refused. */
    override fun onHotReloading(param: XposedModuleInterface.HotReloadingParam): Boolean {
        val previous = runtime?.let { tryRetire() } ?: return false
        param.setSavedInstanceState(arrayOf(*startedWith!!, previous))
        return true
    }

    /** Runs in the new code: the old hooks go, and the same host starts with the chip state on its main thread. */
    override fun onHotReloaded(param: XposedModuleInterface.HotReloadedParam) {
        super.onHotReloaded(param)
        onModuleLoaded(param)
        val (host, context, loader, previous) = param.savedInstanceState as Array<*>
        // The indicator touches views, which it may only do on the main thread.
        Handler((context as Context).mainLooper).post { start(host as String, context, loader as ClassLoader, previous) }
    }

    private fun start(host: String, context: Context, loader: ClassLoader, previous: Any? = null) {
        if (startedWith != null) return
        startedWith = arrayOf(host, context, loader)
        // From here on every hook dispatches under Hooks' lock, so retiring can stop them all.
        Hooks.trackForHotReload()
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
                if (!older) attempt("recording indicator") { indicator = RecordingIndicator.install(rt, loader, previous) }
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
                attempt("rotation") { RotationPolicy.install(rt, loader) }
                attempt("speaker media") { SpeakerMixContext.install(rt, loader) }
                attempt("audio labels") { SamsungAudioUi.install(rt, loader) }
                attempt("recording picker") { SamsungRecordingUi.install(rt, loader) }
                attempt("recording target") { SamsungSelection.install(rt, loader) }
                if (processName == SamsungRecorderOwners.PROCESS) {
                    attempt("recorder owners") { owners = SamsungRecorderOwners.start(context, loader) }
                }
            }
        }
    }

    /**
     * Retires this instance if every part is idle and returns the chip state for the next one;
     * returns null, changing nothing, while a part is busy.
     */
    internal fun tryRetire(): Array<Array<WeakReference<*>>>? {
        val rt = runtime!!
        var previous: Array<Array<WeakReference<*>>>? = null
        // The views are checked and closed on the main thread while hooks and the worker hold still.
        val retired = Hooks.tryRetire {
            MainThreadReload.run(Handler(Looper.getMainLooper())) {
                rt.guard.canRetire() && indicator?.canRetire() != false && owners?.idle() != false &&
                    !SamsungRecordingUi.hasAttachedPopup() && SamsungSettingsUi.idleForHotReload() &&
                    rt.tryPauseWorker {
                        ScreenshotAnalysisQuota.tryRetireHook {
                            previous = indicator?.stateForReload() ?: emptyArray()
                            indicator?.close()
                            SamsungRecordingUi.retire()
                        }
                    }
            }
        }
        if (!retired) return null
        rt.closeRetiredWorker()
        runtime = null
        return previous
    }

    private inline fun attempt(part: String, install: () -> Unit) {
        runCatching(install).onFailure { Hooks.log("GalaxyCapture $part unavailable: $it") }
    }
}

package net.renvezo.galaxycapture

import android.app.Application
import android.app.Instrumentation
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.PatternMatcher
import dalvik.system.PathClassLoader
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
 * others still run. When the module package is replaced, the new APK's entry takes over the host
 * once every part of this one is idle.
 */
class GalaxyModule : XposedModule() {
    private var processName = ""
    private var started = false
    internal var runtime: HookRuntime? = null
    internal var indicator: RightRecordingIndicator? = null
    internal var owners: SamsungRecorderOwners? = null
    // One hand-over at a time, on a thread that is neither the main thread nor the runtime's worker.
    private val reloads by lazy { BackgroundExecutors.serial("GalaxyCaptureReload", true) }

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

    private fun start(host: String, context: Context, loader: ClassLoader, previous: Any? = null) {
        if (started) return
        started = true
        // From here on every hook dispatches under Hooks' lock, so retiring can stop them all.
        Hooks.trackForHotReload()
        if (processName == ScreenshotAnalysisQuota.WORKER_PROCESS) {
            ScreenshotAnalysisQuota.installWorkerHook(context, loader)
            return
        }
        val rt = HookRuntime(context, host).also { runtime = it }
        // A replaced module package hands this host to the new APK's entry; the runtime owns the receiver.
        val replaced = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                reloads.execute { attempt("hot reload") { reload(host, context, loader) } }
            }
        }
        context.registerReceiver(replaced, IntentFilter(Intent.ACTION_PACKAGE_REPLACED).apply {
            addDataScheme("package")
            addDataSchemeSpecificPart(BuildConfig.APPLICATION_ID, PatternMatcher.PATTERN_LITERAL)
        }, null, rt.worker, Context.RECEIVER_NOT_EXPORTED)
        rt.ownReceiver(replaced)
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

    // Loads the new APK's entry and, once this instance has retired, starts it for the same host.
    private fun reload(host: String, context: Context, loader: ClassLoader) {
        if (runtime == null) return
        val apk = context.packageManager.getApplicationInfo(
            BuildConfig.APPLICATION_ID, PackageManager.ApplicationInfoFlags.of(0)).sourceDir
        // Its parent holds the framework's API but not this module, so the new classes are a copy of their own.
        val classes = PathClassLoader(apk, XposedModule::class.java.classLoader)
        val entry = classes.getResourceAsStream("META-INF/xposed/java_init.list")!!
            .bufferedReader().use { it.readLine().trim() }
        val next = classes.loadClass(entry).getDeclaredConstructor().newInstance() as XposedModule
        var previous = tryRetire()
        while (previous == null) {
            Thread.sleep(1_000L)
            previous = tryRetire()
        }
        // This instance forwards to the framework it was attached to.
        next.attachFramework(this)
        next.onModuleLoaded { processName }
        next.javaClass.getDeclaredMethod(
            "start", String::class.java, Context::class.java, ClassLoader::class.java, Any::class.java)
            .apply { isAccessible = true }.invoke(next, host, context, loader, previous)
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

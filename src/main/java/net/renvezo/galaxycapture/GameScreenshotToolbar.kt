/*
 * Hooks the screenshot UI service so that a screenshot of a game on the default display opens with
 * the capture toolbar turned off, when the runtime options enable this. install first checks that
 * both fragment factory methods are instance methods with the expected return types, and returns
 * false without hooking if not. Any exception during setup is logged and also gives false. At
 * capture time the hook reads runtime.options, then the intent's params bundle and focused
 * package, asks isGame, and swaps in an edited copy of the intent.
 */
package net.renvezo.galaxycapture

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Display
import java.lang.reflect.Modifier
import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks
import net.renvezo.galaxycapture.hook.Reflect

object GameScreenshotToolbar {
	private const val SCREENSHOT_UI_SERVICE = "com.samsung.android.app.smartcapture.screenshot.ScreenshotUiService"
	private const val FOCUSED_PACKAGE = "extraCurrentFocusedPackage"
	private const val SCREENSHOT_PARAMS = "globalScreenshotParams"
	private const val SHOW_TOOLBAR = "isSmartCaptureVisible"

	fun install(runtime: HookRuntime, loader: ClassLoader?): Boolean = runCatching {
		val service = Reflect.findClass(SCREENSHOT_UI_SERVICE, loader)
		val standAlone = service.getDeclaredMethod(
			"createServiceFragmentForStandAlone",
			Intent::class.java,
		)
		val fragment = service.getDeclaredMethod("createServiceFragment", Intent::class.java)
		// Either factory being static, or returning another type, means the service does not have
		// the expected shape, so nothing is hooked.
		val hasStaticMethod = Modifier.isStatic(standAlone.modifiers) || Modifier.isStatic(fragment.modifiers)
		if (hasStaticMethod ||
			standAlone.returnType.name != "com.samsung.android.app.smartcapture.screenshot.ServiceFragmentForStandAlone" ||
			fragment.returnType.name != "com.samsung.android.app.smartcapture.screenshot.fragment.ServiceFragment") {
			return@runCatching false
		}
		// Looked up once at install; null when that class or method is absent, in which case
		// isGame relies only on ApplicationInfo.
		val samsungLookup = findSamsungGameLookup()
		Hooks.deoptimize(fragment)
		Hooks.hook(standAlone, object : HookCallback() {
			override fun beforeHookedMethod(param: MethodHookParam) {
				val options = runtime.options
				if (options == null || !options.enabled || !options.hideGameScreenshotToolbar) return
				val service = param.thisObject as? Context ?: return
				val intent = param.args.firstOrNull() as? Intent ?: return
				val params = intent.getBundleExtra(SCREENSHOT_PARAMS) ?: return
				// A missing toolbar key counts as true, so only captures of the default display
				// that would show the toolbar go on.
				if (params.getInt("captureDisplay") != Display.DEFAULT_DISPLAY ||
					!params.getBoolean(SHOW_TOOLBAR, true)
				) {
					return
				}
				val packageName = intent.getStringExtra(FOCUSED_PACKAGE)?.takeIf(String::isNotBlank)
					?: return
				if (!isGame(service.packageManager, packageName, samsungLookup)) return
				// Copies the intent and the bundle rather than editing the caller's objects in
				// place.
				param.args[0] = Intent(intent).putExtra(
					SCREENSHOT_PARAMS,
					Bundle(params).apply { putBoolean(SHOW_TOOLBAR, false) },
				)
			}
		})
		true
	}.getOrElse { error ->
		Hooks.log("GalaxyCapture in-game screenshot toolbar control unavailable: " +
			error.javaClass.simpleName)
		// Reached on any setup exception, such as a missing class or method.
		false
	}

	private fun findSamsungGameLookup(): java.lang.reflect.Method? = runCatching {
		Class.forName("com.samsung.android.game.SemGameManager")
			.getMethod("isGamePackage", String::class.java)
	}.getOrNull()

	private fun isGame(
		packageManager: PackageManager,
		packageName: String,
		samsungLookup: java.lang.reflect.Method?,
	): Boolean {
		// The lookup failing (unknown package or denied access) leaves info null, which falls
		// through to the Samsung lookup.
		val info = try {
			packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0L))
		} catch (_: PackageManager.NameNotFoundException) {
			null
		} catch (_: SecurityException) {
			null
		}
		if (info != null && (
				info.category == ApplicationInfo.CATEGORY_GAME ||
					info.flags and ApplicationInfo.FLAG_IS_GAME != 0)) {
			return true
		}
		// Invoked with a null receiver, as a static call; a null lookup, a non-true result or an
		// exception all give false.
		return runCatching {
			samsungLookup?.invoke(null, packageName) == true
		}.getOrDefault(false)
	}
}

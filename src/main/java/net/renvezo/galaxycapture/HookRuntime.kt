package net.renvezo.galaxycapture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.UserManager
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import net.renvezo.galaxycapture.compat.DexSymbols
import net.renvezo.galaxycapture.hook.Hooks

// Holds all persistent hook state in the hooked process. System callbacks and
// scheduled work enter via the serial worker thread.
class HookRuntime(
	val context: Context,
	host: String?,
	configureSymbols: Boolean = true,
) {
	private val thread = HandlerThread("GalaxyCaptureConfig")
	private val tasks = ReentrantLock()

	@Volatile
	private var retired = false

	init {
		if (configureSymbols) DexSymbols.configure(context)
		thread.start()
	}

	// Rejects queued work once the runtime is retired.
	val worker = object : Handler(thread.looper) {
		// Dispatching under the lock lets tryPauseWorker's tryLock see a running message, and the
		// retired check drops any message still queued after retirement.
		override fun dispatchMessage(message: Message) {
			tasks.withLock {
				if (!retired) super.dispatchMessage(message)
			}
		}
	}
	/**
	 * Throws when host is null, so a runtime is never built without a guard.
	 */
	val guard = HostGuard(context, host!!)
	private val optionListeners = CopyOnWriteArrayList<Runnable>()

	@Volatile
	var options = Options.OFF

	@Volatile
	var frameworkReady = false
	private val receivers = mutableListOf<BroadcastReceiver>()
	private val retireActions = mutableListOf<() -> Unit>()
	/**
	 * Read and written only on the worker thread.
	 */
	private var configRetries = 0
	private val configRetry = Runnable { reload() }

	init {
		val configReceiver = UpdateReceiver()
		context.registerReceiver(
			configReceiver,
			IntentFilter(CONFIG_CHANGED),
			"net.example.galaxycapture.permission.CONFIG",
			worker,
			Context.RECEIVER_EXPORTED,
		)
		receivers.add(configReceiver)
		val unlockReceiver = UpdateReceiver()
		context.registerReceiver(
			unlockReceiver,
			IntentFilter(Intent.ACTION_USER_UNLOCKED),
			null,
			worker,
			Context.RECEIVER_NOT_EXPORTED,
		)
		receivers.add(unlockReceiver)
		worker.post { reload() }
	}

	fun onOptionsChanged(listener: Runnable) {
		optionListeners.add(listener)
	}

	private fun notifyOptions() {
		optionListeners.forEach { listener ->
			try {
				listener.run()
			} catch (error: Throwable) {
				Hooks.log("GalaxyCapture option listener: $error")
			}
		}
	}

	// Returns false while a worker message is running; otherwise saves, retires
	// the worker and releases its resources.
	internal fun tryRetireStandby(save: () -> Unit): Boolean {
		if (!tryPauseWorker { save(); true }) return false
		closeRetiredWorker()
		return true
	}

	// Stop accepting worker messages unless the worker is busy or save declines.
	internal fun tryPauseWorker(save: () -> Boolean): Boolean {
		// Never block the caller while a worker message is running.
		if (!tasks.tryLock()) return false
		try {
			if (!save()) return false
			// Set while holding the lock, so no message can start dispatching after this returns
			// true.
			retired = true
		} finally {
			tasks.unlock()
		}
		return true
	}

	// Must run on a thread this runtime no longer owns and has no admitted work.
	internal fun closeRetiredWorker() {
		// Queued work is dropped and the looper stopped before cleanup actions run, so no message
		// sees half-released state.
		worker.removeCallbacksAndMessages(null)
		thread.quit()
		retireActions.asReversed().forEach { release ->
			runCatching(release).onFailure { error ->
				Hooks.log("GalaxyCapture standby cleanup: ${error.javaClass.simpleName}")
			}
		}
		retireActions.clear()
		receivers.forEach { receiver ->
			runCatching { context.unregisterReceiver(receiver) }.onFailure { error ->
				Hooks.log("GalaxyCapture receiver cleanup: ${error.javaClass.simpleName}")
			}
		}
		receivers.clear()
		optionListeners.clear()
	}

	// Register cleanup to run, in reverse order, when the runtime retires.
	internal fun ownStandby(onRetire: () -> Unit) {
		retireActions.add(onRetire)
	}

	// Register a receiver to unregister when the runtime retires.
	internal fun ownReceiver(receiver: BroadcastReceiver) {
		receivers.add(receiver)
	}

	private inner class UpdateReceiver : BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			// Ignore broadcasts once the runtime is retired.
			if (retired) return
			worker.post {
				configRetries = 0
				reload()
			}
		}
	}

	private fun reload() {
		// Cancelling any pending retry keeps at most one scheduled at a time.
		worker.removeCallbacks(configRetry)
		// Settings are only read once the user is unlocked.
		val userUnlocked = context.getSystemService(UserManager::class.java)?.isUserUnlocked == true
		if (!userUnlocked) {
			options = Options.OFF
			notifyOptions()
			return
		}
		try {
			val snapshot = context.contentResolver.call(ConfigProvider.URI, "config", null, null)
				?: error("Settings unavailable")
			configRetries = 0
			// A missing reset value is passed as an empty string.
			guard.reset(snapshot.getString("reset", ""))
			frameworkReady = snapshot.getBoolean("framework_ready", false)
			// When the guard disallows, options stay OFF even if settings loaded.
			options = if (guard.allowed()) Options.from(snapshot) else Options.OFF
			report(if (guard.allowed()) "Ready; $options" else "Stopped by crash protection")
		} catch (_: Throwable) {
			options = Options.OFF
			report("Waiting for settings")
			// Backoff doubles from 1 s and is capped at 30 s: 1, 2, 4, 8, 16, 30, 30 s, then no
			// further retries until a broadcast.
			if (configRetries < 7) worker.postDelayed(
				configRetry,
				minOf(30_000L, 1_000L shl configRetries),
			).also { configRetries++ }
		} finally {
			// Listeners are notified on success and on failure alike.
			notifyOptions()
		}
	}

	fun report(value: String) {
		worker.post {
			runCatching {
				context.contentResolver.call(ConfigProvider.URI, "status", value, null)
			}
		}
	}

	fun fail(error: Throwable) {
		// Options go OFF before listeners are notified, so they observe the disabled state.
		options = Options.OFF
		guard.fail()
		notifyOptions()
		Hooks.log("GalaxyCapture: stopped: $error")
		report("Stopped after hook error: ${error.javaClass.simpleName}")
	}

	companion object {
		const val CONFIG_CHANGED = "net.example.galaxycapture.CONFIG_CHANGED"
	}
}

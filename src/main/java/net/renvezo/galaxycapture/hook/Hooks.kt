/*
 * Installs hooks through the attached libxposed `XposedInterface` and routes each hooked call to a
 * `HookCallback`. `attach` must run first: `api()` throws until then, while the log helpers
 * silently do nothing. Each hook gets a unique id from an atomic counter and PASSTHROUGH exception
 * mode. Once `trackForHotReload` sets `managed`, every dispatch holds the read side of a
 * read-write lock. This lets `tryRetire` take the write side, run `saveAndStop` and set `retired`,
 * after which hooked calls go only to the original. The bulk helpers remove the hooks they already
 * installed if any install fails.
 */
package net.renvezo.galaxycapture.hook

import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Executable
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import net.renvezo.galaxycapture.compat.compatibleName

object Hooks {
    private val ids = AtomicLong()
    private val dispatch = ReentrantReadWriteLock()

    // Once retired, every call through a managed hook passes straight through
    // to the original method.
    @Volatile
    private var managed = false

    /**
     * Set only in tryRetire while the write lock is held, and never reset.
     */
    @Volatile
    private var retired = false

    fun trackForHotReload() {
        managed = true
    }

    // The write lock can only be taken while no dispatch holds the read side, so once
    // `retired` is set under it no thread can enter a module callback any more.
    // Give up instead of waiting when something already holds the lock.
    fun tryRetire(saveAndStop: () -> Boolean): Boolean {
        val write = dispatch.writeLock()
        if (!write.tryLock()) {
            return false
        }
        try {
            // When saveAndStop returns false, retired stays false and hooks keep dispatching;
            // finally still releases the write lock.
            if (!saveAndStop()) {
                return false
            }
            retired = true
        } finally {
            write.unlock()
        }
        return true
    }

    @Volatile
    private var framework: XposedInterface? = null

    @JvmStatic
    fun attach(api: XposedInterface) {
        // Older frameworks are rejected before framework is stored, so api() keeps throwing after
        // a failed attach.
        if (api.apiVersion < 102) {
            throw IllegalStateException("libxposed API 102 required")
        }
        framework = api
        api.log(android.util.Log.INFO, "GalaxyModule", "libxposed API 102 attached")
    }

    @JvmStatic
    private fun api(): XposedInterface =
        framework ?: throw IllegalStateException("Modern hook framework not attached")

    @JvmStatic
    fun hook(method: Executable, callback: HookCallback): HookCallback.Unhook {
        val handle = api().hook(method)
            .setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
            .setId("galaxy-${ids.incrementAndGet()}")
            .intercept { chain ->
                if (!managed) {
                    // Unmanaged hooks never touch the lock.
                    callback.intercept(chain)
                } else if (retired) {
                    // Retired: only the original method runs.
                    chain.proceed()
                } else {
                    // The unlocked check above avoids locking once retired; this second check
                    // under the read lock catches a retirement completed between that check and
                    // acquiring the lock.
                    val read = dispatch.readLock()
                    read.withLock {
                        if (retired) chain.proceed() else callback.intercept(chain)
                    }
                }
            }
        return HookCallback.Unhook(handle)
    }

    @JvmStatic
    fun hookAllMethods(type: Class<*>, name: String?, callback: HookCallback): Set<HookCallback.Unhook> {
        val handles = mutableSetOf<HookCallback.Unhook>()
        try {
            // Only methods declared on the type itself are considered, not inherited ones; with no
            // match the returned set is empty.
            type.declaredMethods
                .filter { it.compatibleName() == name }
                .forEach { handles += hook(it, callback) }
        } catch (error: Throwable) {
            // Rolling back means a failure partway through leaves none of this call's hooks
            // installed before the error is rethrown.
            handles.forEach(HookCallback.Unhook::unhook)
            throw error
        }
        return handles
    }

    @JvmStatic
    fun hookAllConstructors(type: Class<*>, callback: HookCallback): Set<HookCallback.Unhook> {
        val handles = mutableSetOf<HookCallback.Unhook>()
        try {
            // Same rollback rule as hookAllMethods, applied to every declared constructor.
            type.declaredConstructors.forEach { handles += hook(it, callback) }
        } catch (error: Throwable) {
            handles.forEach(HookCallback.Unhook::unhook)
            throw error
        }
        return handles
    }

    @JvmStatic
    fun deoptimize(method: Executable) {
        // A false return from the framework becomes an exception, so callers never continue with a
        // method that stayed optimized.
        if (!api().deoptimize(method)) {
            throw IllegalStateException("Could not deoptimize $method")
        }
    }

    @JvmStatic
    fun log(message: String) {
        framework?.log(android.util.Log.INFO, "GalaxyModule", message)
    }

    @JvmStatic
    fun log(error: Throwable) {
        framework?.log(android.util.Log.ERROR, "GalaxyModule", error.toString(), error)
    }
}

/*
 * Lets code bind to host listener interfaces known only at runtime. findSetter picks the one
 * setter whose listener type has the required callback shape, and create builds a dynamic proxy of
 * that interface. The proxy answers Object methods itself and forwards every other call to the
 * given handler.
 */
package net.renvezo.galaxycapture

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import net.renvezo.galaxycapture.compat.compatibleName
import net.renvezo.galaxycapture.hook.Hooks

internal object HostCallbacks {
	// Finds the only setter taking a same-loader listener interface whose single
	// abstract method has the given shape; null when absent or ambiguous.
	internal fun findSetter(
		owner: Class<*>,
		name: String,
		callbackReturn: Class<*>,
		vararg callbackParameters: Class<*>,
	): Method? {
		// Remembers the first match; a second one makes the result null.
		var match: Method? = null
		for (method in owner.methods) {
			if (method.name != name ||
				Modifier.isStatic(method.modifiers) ||
				method.returnType != Void.TYPE) {
				continue
			}
			// Only setters taking exactly one parameter qualify.
			val listenerType = method.parameterTypes.singleOrNull() ?: continue
			if (!listenerType.isInterface || listenerType.classLoader != owner.classLoader) {
				continue
			}
			// Interfaces with zero or several abstract methods are skipped.
			val callback = listenerType.methods.singleOrNull { Modifier.isAbstract(it.modifiers) }
			if (callback == null || callback.returnType != callbackReturn ||
				!callback.parameterTypes.contentEquals(callbackParameters)) {
				continue
			}
			if (match != null) return null
			match = method
		}
		return match
	}

	@JvmStatic
	fun create(loader: ClassLoader?, type: Class<*>?, handler: InvocationHandler): Any {
		// Never call other methods on the opaque proxy from inside this handler.
		return Proxy.newProxyInstance(
			loader,
			arrayOf(type),
		) { proxy, method, args ->
			if (method.declaringClass == Any::class.java) {
				// Object methods never reach the handler: equality and hash use identity, and
				// toString returns a fixed label.
				when (method.compatibleName()) {
					"hashCode" -> System.identityHashCode(proxy)
					"equals" -> proxy === args!![0]
					else -> "GalaxyCapture settings listener"
				}
			} else {
				try {
					handler.invoke(proxy, method, args)
				} catch (error: Throwable) {
					Hooks.log("GalaxyCapture settings callback: $error")
					// A handler exception is logged, and boolean callbacks then get false while
					// others get null.
					if (method.returnType == Boolean::class.javaPrimitiveType) false else null
				}
			}
		}
	}
}

package net.renvezo.galaxycapture.hook

import java.lang.reflect.Executable
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap
import net.renvezo.galaxycapture.compat.DexSymbols

/**
 * Reflection on host objects by name. Fields and methods are searched from the object's class up
 * through its superclasses; errors thrown by a called method reach the caller unwrapped.
 */
object Reflect {
    /**
     * Values attached to host objects by the module, per object identity, kept only as long as the
     * object lives.
     */
    private val extras = Collections.synchronizedMap(WeakHashMap<Any, MutableMap<String, Any?>>())

    /** A null loader means the module's own loader, which sees the framework classes. */
    @JvmStatic
    fun findClass(name: String, loader: ClassLoader?): Class<*> =
        DexSymbols.findClass(name, false, loader ?: Reflect::class.java.classLoader)

    @JvmStatic
    fun getObjectField(target: Any?, name: String): Any? = field(target!!.javaClass, name).get(target)

    @JvmStatic
    fun getBooleanField(target: Any?, name: String): Boolean = field(target!!.javaClass, name).getBoolean(target)

    @JvmStatic
    fun getIntField(target: Any?, name: String): Int = field(target!!.javaClass, name).getInt(target)

    @JvmStatic
    fun setIntField(target: Any, name: String, value: Int) = field(target.javaClass, name).setInt(target, value)

    @JvmStatic
    fun callMethod(target: Any?, name: String, vararg args: Any?): Any? =
        invoke { method(target!!.javaClass, name, args).invoke(target, *args) }

    @JvmStatic
    fun callStaticMethod(type: Class<*>, name: String, vararg args: Any?): Any? =
        invoke { method(type, name, args).invoke(null, *args) }

    @JvmStatic
    fun newInstance(type: Class<*>, vararg args: Any?): Any? {
        val constructor = type.declaredConstructors.firstOrNull { accepts(it, args) }
            ?: throw NoSuchMethodError("${type.name}.<init>(${args.size} arguments)")
        constructor.isAccessible = true
        return invoke { constructor.newInstance(*args) }
    }

    @JvmStatic
    fun getAdditionalInstanceField(target: Any?, key: String): Any? =
        target?.let { extras[it]?.get(key) }

    @JvmStatic
    fun setAdditionalInstanceField(target: Any?, key: String, value: Any?) {
        synchronized(extras) { extras.getOrPut(target!!) { HashMap() }[key] = value }
    }

    private fun field(type: Class<*>, name: String): Field {
        var current: Class<*>? = type
        while (current != null) {
            current.declaredFields.firstOrNull { it.name == name }?.let {
                it.isAccessible = true
                return it
            }
            current = current.superclass
        }
        throw NoSuchFieldError("${type.name}#$name")
    }

    private fun method(type: Class<*>, name: String, args: Array<out Any?>): Method {
        var current: Class<*>? = type
        while (current != null) {
            current.declaredMethods.firstOrNull { it.name == name && accepts(it, args) }?.let {
                it.isAccessible = true
                return it
            }
            current = current.superclass
        }
        // Interface default methods are reached through the public lookup.
        return type.methods.firstOrNull { it.name == name && accepts(it, args) }
            ?: throw NoSuchMethodError("${type.name}#$name(${args.size} arguments)")
    }

    /** Arguments fit when each is null for an object parameter or an instance of its boxed type. */
    private fun accepts(executable: Executable, args: Array<out Any?>): Boolean =
        executable.parameterCount == args.size &&
            executable.parameterTypes.indices.all { index ->
                val type = executable.parameterTypes[index]
                val value = args[index]
                if (value == null) !type.isPrimitive else boxed(type).isInstance(value)
            }

    private fun boxed(type: Class<*>): Class<*> = if (type.isPrimitive) type.kotlin.javaObjectType else type

    private fun invoke(call: () -> Any?): Any? =
        try {
            call()
        } catch (error: InvocationTargetException) {
            throw error.cause ?: error
        }
}

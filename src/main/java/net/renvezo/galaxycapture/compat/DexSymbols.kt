/*
 * Translates the profile names used in hook code into the names found in the installed host, and
 * back again. configure asks the module's DexKitProvider for this package's symbols, and load
 * turns that answer into two maps. The forward map takes a profile key to its resolved name, and
 * the reverse map takes a resolved class or method key back to its profile name. Lookups made
 * before configure, or in a process that is not a listed host, find both maps empty, so every name
 * passes through unchanged.
 */
package net.renvezo.galaxycapture.compat

import android.content.Context
import android.net.Uri
import java.lang.reflect.Field
import java.lang.reflect.Method
import net.renvezo.galaxycapture.BuildConfig

/**
 * The host's side of symbol resolution. Keys are profile names as explore writes them
 * ("C:<class>", "M:<class>#<name>(<params>)", "F:<class>#<field>"); a name with no mapped value
 * passes through unchanged.
 */
object DexSymbols {
    /**
     * The authority is the application id plus ".dexkit", and configure calls the "symbols" method
     * on it.
     */
    val URI: Uri = Uri.parse("content://${BuildConfig.APPLICATION_ID}.dexkit")

    /**
     * Both maps are replaced whole, never edited in place, and marked volatile so threads that
     * look names up see the latest assignment; forward values are null for keys that could not be
     * resolved.
     */
    @Volatile
    private var forward: Map<String, String?> = emptyMap()

    // Resolved "C:<class>" and "M:<class>#<name>(<params>)" keys -> profile names.
    @Volatile
    private var reverse: Map<String, String> = emptyMap()

    fun configure(context: Context) {
        val packageName = context.packageName
        // A process outside DexKitConfig.HOSTS returns here and keeps the empty maps.
        if (packageName !in DexKitConfig.HOSTS) return
        // Without the provider (module app missing or not visible) every name stays unmapped.
        val answer = runCatching {
            // The caller's own package is the argument, so the answer holds only that host's map;
            // a null Bundle also ends configure here.
            context.contentResolver.call(URI, "symbols", packageName, null)
        }.getOrNull() ?: return
        // Every Bundle key becomes a forward entry; a key stored with a null string keeps a null
        // value.
        load(answer.keySet().associateWith { answer.getString(it) })
    }

    private fun load(symbols: Map<String, String?>) {
        // Falls back to the profile name when the class has no mapping, so method keys in reverse
        // use resolved owners and parameters where they exist.
        fun resolvedClass(name: String) = symbols["C:$name"] ?: name
        reverse = buildMap {
            for ((key, value) in symbols) {
                // Unresolved keys get no reverse entry; "F:" field keys are never reversed.
                if (value == null) continue
                if (key.startsWith("C:")) {
                    // Example: "C:a.B" -> "x.y" gives the reverse entry "C:x.y" -> "a.B".
                    put("C:$value", key.removePrefix("C:"))
                } else if (key.startsWith("M:")) {
                    // Example: for "M:a.B#run(int,a.C)" the owner is "a.B", the name is "run" and
                    // the parameters are ["int", "a.C"].
                    val owner = key.removePrefix("M:").substringBefore('#')
                    val name = key.substringAfter('#').substringBefore('(')
                    val params = key.substringAfter('(').removeSuffix(")")
                        .split(',').filter { it.isNotEmpty() }
                    val resolvedParams = params.joinToString(",") { resolvedClass(it) }
                    // Continuing the example with value "q", "a.B" -> "x.y" and "a.C" -> "z", the
                    // entry is "M:x.y#q(int,z)" -> "run".
                    put("M:${resolvedClass(owner)}#$value($resolvedParams)", name)
                }
            }
        }
        // forward is set only after reverse is built.
        forward = symbols
    }

    fun findClass(name: String, initialize: Boolean, loader: ClassLoader?): Class<*> =
        Class.forName(forward["C:$name"] ?: name, initialize, loader)

    fun declaredMethod(type: Class<*>, name: String, vararg params: Class<*>): Method {
        // Runtime classes are turned back into profile names, so the key is spelled as the forward
        // map's keys are.
        val key = "M:${className(type)}#$name(${params.joinToString(",") { paramName(it) }})"
        // Only the name is translated; the parameter classes passed in are already the runtime
        // ones.
        return type.getDeclaredMethod(forward[key] ?: name, *params)
    }

    fun declaredField(owner: Class<*>, name: String): Field =
        owner.getDeclaredField(forward["F:${className(owner)}#$name"] ?: name)

    /**
     * Gives a resolved class its profile name; a class with no mapping keeps its own name.
     */
    internal fun className(type: Class<*>): String = reverse["C:${type.name}"] ?: type.name

    internal fun methodName(method: Method): String {
        // typeName spells parameters such as "int" and "java.lang.String[]", matching how load
        // writes them into reverse keys.
        val params = method.parameterTypes.joinToString(",") { it.typeName }
        return reverse["M:${method.declaringClass.name}#${method.name}($params)"] ?: method.name
    }

    // Parameter types in keys are written as DexKit names them, e.g. "int" and "java.lang.String[]".
    private fun paramName(type: Class<*>): String = reverse["C:${type.name}"] ?: type.typeName
}

/**
 * These extensions let hook code name host members by profile name and forward to the matching
 * DexSymbols calls.
 */
fun Class<*>.compatibleName(): String = DexSymbols.className(this)

fun Method.compatibleName(): String = DexSymbols.methodName(this)

fun Class<*>.compatibleDeclaredField(name: String): Field = DexSymbols.declaredField(this, name)

fun Class<*>.compatibleDeclaredMethod(name: String, vararg params: Class<*>): Method =
    DexSymbols.declaredMethod(this, name, *params)

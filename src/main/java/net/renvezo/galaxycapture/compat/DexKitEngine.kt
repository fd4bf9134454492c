/*
 * Resolves a JSON profile of expected classes, methods and fields against an APK using DexKit. It
 * returns a map from "C:<class>" keys and each member's profile key to the name found in this APK,
 * or null. The APK's SHA-256 is compared with the profile first; if it differs, the profile names
 * are trusted only when every declared class still matches its declared shape. When names are not
 * trusted, classes are found by anchor strings, then by method signatures, then through
 * platform-typed fields of owners already found, and any class claimed twice is cleared. Methods
 * are matched inside the resolved owners, then fields, which use the resolved methods as readers
 * and writers.
 */
package net.renvezo.galaxycapture.compat

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

import org.json.JSONObject
import org.luckypray.dexkit.DexKitBridge
import org.luckypray.dexkit.result.ClassData
import org.luckypray.dexkit.result.MethodData

object DexKitEngine {
    /**
     * Keys keep profile order. Every declared class gets a "C:" entry and every method and field
     * key gets an entry, even when unresolved. An entry is null when zero or several candidates
     * match.
     */
    fun explore(apk: File, profile: JSONObject): Map<String, String?> {
        // Loads the native dexkit library before DexKitBridge.create is called below; this runs on
        // every explore call.
        System.loadLibrary("dexkit")
        // Streams the APK into SHA-256 in 65536-byte (1 shl 16) chunks and hex-encodes the digest
        // in lowercase, two digits per byte, so only a lowercase profile hash can compare equal.
        val sameApk = profile.getString("sha256") ==
            MessageDigest.getInstance("SHA-256").run {
                FileInputStream(apk).use { input ->
                    val buffer = ByteArray(1 shl 16)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        update(buffer, 0, read)
                    }
                }
                digest().joinToString("") { "%02x".format(it) }
            }
        DexKitBridge.create(apk.path).use { bridge ->
            bridge.setThreadNum(2)
            val resolved = LinkedHashMap<String, String?>()
            val declarations = profile.getJSONArray("classes")
            // When the hashes match, this lookup is skipped and the map stays empty. Otherwise
            // each declared name is looked up directly and stored as null if absent.
            val named: Map<String, ClassData?> = if (sameApk) emptyMap() else buildMap {
                for (index in 0 until declarations.length()) {
                    val name = declarations.getJSONObject(index).getString("name")
                    put(name, bridge.getClassData(name))
                }
            }
            // The isNotEmpty guard stops an empty class list from passing vacuously through all{}.
            val sameApkNames = sameApk || (named.isNotEmpty() && (0 until declarations.length()).all { index ->
                val seed = declarations.getJSONObject(index)
                matchesNamedClass(seed, named[seed.getString("name")])
            })
            val classes = LinkedHashMap<String, ClassData?>()
            for (index in 0 until declarations.length()) {
                val seed = declarations.getJSONObject(index)
                val name = seed.getString("name")
                val anchors = seed.strings("anchors")
                // With trusted names, the class is taken by its exact name; after a hash match,
                // named is empty, so getClassData runs here. Otherwise at least two anchor strings
                // are needed, and only a single hit counts, because singleOrNull turns zero or
                // several hits into null.
                val match = if (sameApkNames) {
                    named[name] ?: bridge.getClassData(name)
                } else if (anchors.size >= 2) {
                    bridge.findClass { matcher { usingStrings(anchors) } }.singleOrNull()
                } else {
                    null
                }
                classes[name] = match
                resolved["C:$name"] = match?.name
            }
            if (!sameApkNames) {
                // Three passes let classes found late in one pass feed mappedName for seeds
                // checked earlier in the next pass.
                repeat(3) {
                for (index in 0 until declarations.length()) {
                    val seed = declarations.getJSONObject(index)
                    val name = seed.getString("name")
                    // Only unresolved com. classes are tried, and only if the simple name is
                    // stable; for example "com.x.FooBar$1" checks "FooBar". The candidate is then
                    // looked up under that exact name.
                    if (classes[name] != null || !name.startsWith("com.") || !stableName(name.substringAfterLast('.').substringBefore('$'))) continue
                    val candidate = bridge.getClassData(name) ?: continue
                    val methods = seed.getJSONArray("methods")
                    // Counts seed methods with stable names that have exactly one candidate method
                    // with the same name, mapped parameter and return types, and static flag. At
                    // least two such methods are needed.
                    val methodMatches = (0 until methods.length()).count { methodIndex ->
                        val seedMethod = methods.getJSONObject(methodIndex)
                        val methodName = seedMethod.getString("name")
                        stableName(methodName) &&
                            candidate.methods.count {
                                it.name == methodName &&
                                    it.paramTypeNames == seedMethod.strings("params").map { type -> mappedName(classes, type) } &&
                                    it.returnTypeName == mappedName(classes, seedMethod.getString("returns")) &&
                                    java.lang.reflect.Modifier.isStatic(it.modifiers) ==
                                    seedMethod.getBoolean("static")
                            } == 1
                    }
                    if (methodMatches < 2) continue
                    classes[name] = candidate
                    resolved["C:$name"] = candidate.name
                }
                }
                // Also runs three passes. optString yields "" when "super" is absent, which fails
                // the platform-prefix check, so only seeds extending android. or java. types are
                // tried.
                repeat(3) {
                for (index in 0 until declarations.length()) {
                    val seed = declarations.getJSONObject(index)
                    val name = seed.getString("name")
                    if (classes[name] != null) continue
                    val seedSuperName = seed.optString("super")
                    if (!seedSuperName.startsWith("android.") && !seedSuperName.startsWith("java.")) continue
                    val matches = mutableMapOf<String, ClassData>()
                    // Searches resolved owners whose profile fields have this seed's name as their
                    // type. The owner's real fields in the APK are then inspected as candidates.
                    for (ownerIndex in 0 until declarations.length()) {
                        val owner = declarations.getJSONObject(ownerIndex)
                        val ownerMatch = classes[owner.getString("name")] ?: continue
                        val fields = owner.getJSONArray("fields")
                        val referencesSeed = (0 until fields.length()).any { fieldIndex ->
                            fields.getJSONObject(fieldIndex).getString("type") == name
                        }
                        if (!referencesSeed) continue
                        for (field in ownerMatch.fields) {
                            val fieldClass = bridge.getClassData(field.typeName) ?: continue
                            if (fieldClass.superClass?.name != seedSuperName) continue
                            val declaredFields = seed.getJSONArray("fields")
                            val requiredTypes = (0 until declaredFields.length()).map {
                                declaredFields.getJSONObject(it).getString("type")
                            }
                            // Requires at least as many fields of each android./java. type as the
                            // seed declares. For example, if the seed needs two android.os.Handler
                            // fields, a candidate with one fails. Seeds with no platform-typed
                            // fields are never matched this way.
                            val requiredPlatformTypes = requiredTypes
                                .filter { type -> type.startsWith("android.") || type.startsWith("java.") }
                                .groupingBy { it }
                                .eachCount()
                            val availablePlatformTypes = fieldClass.fields
                                .map { it.typeName }
                                .groupingBy { it }
                                .eachCount()
                            if (requiredPlatformTypes.isEmpty() ||
                                requiredPlatformTypes.any { (type, count) -> (availablePlatformTypes[type] ?: 0) < count }
                            ) continue
                            // Keyed by class name, so the same class reached through several
                            // owners counts once; only one distinct candidate is accepted.
                            matches[fieldClass.name] = fieldClass
                        }
                    }
                    matches.values.singleOrNull()?.let { match ->
                        classes[name] = match
                        resolved["C:$name"] = match.name
                    }
                }
                }
                // One APK class cannot stand for two profile classes. For example, if A and B both
                // resolved to "x.y", both are set back to null. This runs only when names were not
                // trusted.
                classes.entries.filter { it.value != null }
                    .groupBy { it.value!!.name }
                    .values
                    .filter { it.size > 1 }
                    .forEach { duplicates ->
                        duplicates.forEach { (name, _) ->
                            classes[name] = null
                            resolved["C:$name"] = null
                        }
                    }
            }
            // Holds only uniquely matched methods, by profile key; the field step reads their
            // descriptors.
            val methods = LinkedHashMap<String, MethodData>()
            for (index in 0 until declarations.length()) {
                val seed = declarations.getJSONObject(index)
                val owner = classes[seed.getString("name")]
                val array = seed.getJSONArray("methods")
                for (methodIndex in 0 until array.length()) {
                    val item = array.getJSONObject(methodIndex)
                    val key = item.getString("key")
                    // Profile type names are rewritten through the resolved classes so they
                    // compare against names in this APK.
                    val params = item.strings("params").map { mappedName(classes, it) }
                    val returns = mappedName(classes, item.getString("returns"))
                    val methodName = item.getString("name")
                    val anchors = item.strings("anchors")
                    val invokes = item.strings("invokes")
                    val opcodeHash = item.getString("ops")
                    // A null owner gives an empty list and so a null result. After the signature
                    // and static checks, one test is chosen in order: trusted names, then all
                    // anchor strings used, then a stable name, and last a non-empty opcode hash
                    // plus containment of every listed invoke descriptor.
                    val matches = owner?.methods.orEmpty().filter { method ->
                        method.paramTypeNames == params &&
                            method.returnTypeName == returns &&
                            java.lang.reflect.Modifier.isStatic(method.modifiers) == item.getBoolean("static") &&
                            when {
                                sameApkNames -> method.name == methodName
                                anchors.isNotEmpty() -> method.usingStrings.containsAll(anchors)
                                stableName(methodName) -> method.name == methodName
                                else -> opcodeHash.isNotEmpty() && invokes.isNotEmpty() &&
                                    opcodeHash(method) == opcodeHash &&
                                    method.invokes.map { it.descriptor }.containsAll(invokes)
                            }
                    }
                    // Zero or several candidates record null but still write the key.
                    val match = matches.singleOrNull()
                    resolved[key] = match?.name
                    if (match != null) methods[key] = match
                }
            }
            for (index in 0 until declarations.length()) {
                val seed = declarations.getJSONObject(index)
                val owner = classes[seed.getString("name")]
                val array = seed.getJSONArray("fields")
                for (fieldIndex in 0 until array.length()) {
                    val item = array.getJSONObject(fieldIndex)
                    val key = item.getString("key")
                    val typeName = mappedName(classes, item.getString("type"))
                    // Reader and writer keys become descriptors of methods resolved above;
                    // unresolved keys are dropped. If all of them are dropped and the name is
                    // unstable, the else branch rejects every field.
                    val readers = item.strings("readers").mapNotNull { methods[it]?.descriptor }.toSet()
                    val writers = item.strings("writers").mapNotNull { methods[it]?.descriptor }.toSet()
                    val fieldName = item.getString("name")
                    val matches = owner?.fields.orEmpty().filter { field ->
                        field.typeName == typeName &&
                            java.lang.reflect.Modifier.isStatic(field.modifiers) == item.getBoolean("static") &&
                            when {
                                sameApkNames -> field.name == fieldName
                                stableName(fieldName) -> field.name == fieldName
                                readers.isNotEmpty() || writers.isNotEmpty() ->
                                    field.readers.map { it.descriptor }.containsAll(readers) &&
                                        field.writers.map { it.descriptor }.containsAll(writers)
                                else -> false
                            }
                    }
                    resolved[key] = matches.singleOrNull()?.name
                }
            }
            // getInt and getString throw if "sdk" or "package" is missing from the profile.
            if (!sameApkNames && profile.getInt("sdk") == 37 &&
                profile.getString("package") == "com.samsung.android.app.smartcapture"
            ) recoverPickerBindings(bridge, resolved)
            return resolved
        }
    }

    /**
     * Recurses through array suffixes: "a.B[][]" becomes resolved(a.B) + "[][]". Unresolved and
     * primitive names pass through unchanged.
     */
    private fun mappedName(classes: Map<String, ClassData?>, name: String): String =
        if (name.endsWith("[]")) mappedName(classes, name.removeSuffix("[]")) + "[]"
        else classes[name]?.name ?: name

    /**
     * Follows a call chain from a fixed controller method: the popup method, then the single
     * public no-argument instance method it calls that returns AlertDialog, whose declaring class
     * is taken as the adapter. Next comes that class's public (Context, int) constructor called
     * from the popup, then an Object instance field of the adapter. That field must be written by
     * the constructor, read by the popup and read by the dialog method. Any step with zero or
     * several candidates returns with output unchanged.
     */
    private fun recoverPickerBindings(bridge: DexKitBridge, output: MutableMap<String, String?>) {
        val controller = bridge.getClassData(
            "com.samsung.android.app.smartcapture.screenrecorder.ScreenRecorderController",
        ) ?: return
        val popup = controller.methods.singleOrNull { method ->
            method.name == "showSoundSettingSuggestionPopup" &&
                method.paramTypeNames.isEmpty() &&
                method.returnTypeName == "void" &&
                !java.lang.reflect.Modifier.isStatic(method.modifiers)
        } ?: return
        // Deduplicated by descriptor so repeated calls to one method do not make singleOrNull
        // fail.
        val invoked = popup.invokes.distinctBy { it.descriptor }
        val dialog = invoked.singleOrNull { method ->
            method.paramTypeNames.isEmpty() &&
                method.returnTypeName == "androidx.appcompat.app.AlertDialog" &&
                java.lang.reflect.Modifier.isPublic(method.modifiers) &&
                !java.lang.reflect.Modifier.isStatic(method.modifiers)
        } ?: return
        val adapterName = dialog.declaredClassName
        val constructor = invoked.singleOrNull { method ->
            method.declaredClassName == adapterName &&
                method.name == "<init>" &&
                method.paramTypeNames == listOf("android.content.Context", "int") &&
                method.returnTypeName == "void" &&
                java.lang.reflect.Modifier.isPublic(method.modifiers)
        } ?: return
        val constructorWrites = constructor.usingFields
            .filter { it.usingType.isWrite() }
            .map { it.field.descriptor }
            .toSet()
        val popupReads = popup.usingFields
            .filter { it.usingType.isRead() }
            .map { it.field.descriptor }
            .toSet()
        val adapterFields = dialog.usingFields
            .filter { it.usingType.isRead() }
            .map { it.field }
            .distinctBy { it.descriptor }
        val bridgeField = adapterFields.singleOrNull { field ->
            field.declaredClassName == adapterName && field.typeName == "java.lang.Object" &&
                !java.lang.reflect.Modifier.isStatic(field.modifiers) &&
                field.descriptor in constructorWrites && field.descriptor in popupReads
        } ?: return
        val recovered = mapOf(
            "C:androidx.recyclerview.widget.g2" to adapterName,
            "M:androidx.recyclerview.widget.g2#h()" to dialog.name,
            "F:androidx.recyclerview.widget.g2#b" to bridgeField.name,
        )
        // Writes only if all three keys already exist in output and none already holds a different
        // value. It also requires that no other "C:" key already names the adapter, which keeps
        // the one-class-per-entry rule of the duplicate clearing.
        if (recovered.keys.any { it !in output }) return
        if (recovered.any { (key, value) -> output[key] != null && output[key] != value }) return
        if (output.any { (key, value) ->
                key.startsWith("C:") && key != "C:androidx.recyclerview.widget.g2" &&
                    value == adapterName
            }
        ) return
        output += recovered
    }

    /**
     * Superclasses must be equal, except that a class with no superclass is accepted. Each
     * declared method and field needs exactly one member with the same name, raw profile types and
     * static flag; types are not mapped because names are assumed unchanged. Seeds with no members
     * pass on the superclass check alone.
     */
    private fun matchesNamedClass(seed: JSONObject, actual: ClassData?): Boolean {
        if (actual == null) return false
        val actualSuper = actual.superClass?.name
        if (actualSuper != null && actualSuper != seed.optString("super")) return false
        val methods = seed.getJSONArray("methods")
        val fields = seed.getJSONArray("fields")
        for (index in 0 until methods.length()) {
            val method = methods.getJSONObject(index)
            val params = method.strings("params")
            val matches = actual.methods.count {
                it.name == method.getString("name") && it.paramTypeNames == params &&
                    it.returnTypeName == method.getString("returns") &&
                    java.lang.reflect.Modifier.isStatic(it.modifiers) ==
                    method.getBoolean("static")
            }
            if (matches != 1) return false
        }
        for (index in 0 until fields.length()) {
            val field = fields.getJSONObject(index)
            val matches = actual.fields.count {
                it.name == field.getString("name") && it.typeName == field.getString("type") &&
                    java.lang.reflect.Modifier.isStatic(it.modifiers) ==
                    field.getBoolean("static")
            }
            if (matches != 1) return false
        }
        return true
    }

    /**
     * Needs at least four characters and a lowercase letter, and the whole name must not be one
     * letter followed by digits. "onCreate" passes, "a123" fails on the regex, "ABCD" lacks
     * lowercase, and "run" is too short.
     */
    private fun stableName(name: String): Boolean =
        name.length >= 4 && name.any { it.isLowerCase() } && !Regex("""[a-zA-Z]\d+""").matches(name)

    /**
     * Methods with fewer than 8 opcodes hash to "", so they never match a non-empty profile hash.
     */
    fun opcodeHash(method: MethodData): String =
        if (method.opCodes.size < 8) ""
        else GenerationStore.digest(method.opCodes.joinToString(","))

    /**
     * getJSONArray throws a JSONException when the key is absent, so every entry read this way
     * must carry the array.
     */
    fun JSONObject.strings(key: String): List<String> {
        val array = getJSONArray(key)
        return (0 until array.length()).map(array::getString)
    }
}

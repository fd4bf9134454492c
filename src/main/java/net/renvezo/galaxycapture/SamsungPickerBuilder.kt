/*
 * Builds a Samsung-styled AppCompat AlertDialog through reflection, using a builder class named by
 * the compatibility binding. bind loads the builder, picks a no-argument factory method that
 * returns AlertDialog, and resolves a fixed set of short-named fields on the builder and its
 * params object, checking each field's exact type. create then writes the title, back label and
 * content view into the shared params object and calls the factory. One instance keeps one
 * builder, so each call to create overwrites those three fields before it builds.
 */
package net.renvezo.galaxycapture

import android.app.Dialog
import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import net.renvezo.galaxycapture.compat.DexSymbols

internal class SamsungPickerBuilder private constructor(
    val context: Context,
    private val builder: Any,
    private val factory: Method,
    private val params: Any,
    private val title: Field,
    private val negativeButton: Field,
    private val customView: Field,
) {
    /**
     * Mutates the same params object on every call, so dialogs are built from the latest title,
     * back label and view. Any other params state set during an earlier call is kept.
     */
    fun create(title: CharSequence, back: CharSequence, content: View): Dialog {
        this.title.set(params, title)
        negativeButton.set(params, back)
        customView.set(params, content)
        return factory(builder) as Dialog
    }

    companion object {
        fun bind(
            binding: HookCompatibility.SamsungDialog,
            loader: ClassLoader,
            parent: Dialog,
            context: Context,
            theme: Int,
        ): SamsungPickerBuilder {
            // Tries the symbol lookup first. The plain lookup by name is accepted only if the
            // class was defined by this exact loader and not by a parent loader.
            val builderType = try {
                DexSymbols.findClass(binding.builderClass(), false, loader)
            } catch (_: ClassNotFoundException) {
                Class.forName(binding.builderClass(), false, loader).also {
                    check(it.classLoader === loader)
                }
            }
            val dialogType = Class.forName("androidx.appcompat.app.AlertDialog", false, loader)
            // The parent dialog must be an AlertDialog from the same loader, because factory
            // candidates are matched by that exact return type.
            check(dialogType.isInstance(parent))
            fun bindable(method: Method): Boolean {
                return method.parameterCount == 0 &&
                    method.returnType == dialogType &&
                    !Modifier.isStatic(method.modifiers)
            }
            var factory: Method? = null
            var duplicate = false
            // Collects public declared candidates and stops at the second one, which is enough to
            // mark the choice as ambiguous.
            for (method in builderType.declaredMethods) {
                if (!Modifier.isPublic(method.modifiers) || !bindable(method)) continue
                if (factory != null) {
                    duplicate = true
                    break
                }
                factory = method
            }
            // Only a single public candidate is trusted; otherwise fall back to the resolved symbol.
            factory = (if (duplicate) {
                null
            } else {
                factory
            }) ?: DexSymbols.declaredMethod(builderType, binding.createMethod()).also {
                check(bindable(it))
                it.isAccessible = true
            }
            // Looks up the symbol first and then the exact name. It requires the declared type to
            // match exactly, not a subtype, the field to be non-static, and the field to be
            // non-final when it will be written.
            fun field(owner: Class<*>, name: String, type: Class<*>, writable: Boolean): Field {
                val field = try {
                    DexSymbols.declaredField(owner, name)
                } catch (_: NoSuchFieldException) {
                    owner.getDeclaredField(name)
                }
                check(
                    field.type == type &&
                        !Modifier.isStatic(field.modifiers) &&
                        !(writable && Modifier.isFinal(field.modifiers))
                )
                return field.apply { isAccessible = true }
            }
            val paramsField = field(builderType, "b", Any::class.java, false)
            // The builder needs the (Context, int theme) constructor, and constructing it must
            // leave a non-null params object in "b".
            val builder = builderType.getConstructor(
                Context::class.java,
                Int::class.javaPrimitiveType,
            ).newInstance(context, theme)
            val params = checkNotNull(paramsField.get(builder))
            val paramsType = params.javaClass
            // The context that the dialog theme wraps is taken from params and exposed as the
            // public context property.
            val paramsContext = field(paramsType, "a", ContextThemeWrapper::class.java, false).get(params)
            val title = field(paramsType, "d", CharSequence::class.java, true)
            val negativeButton = field(paramsType, "i", CharSequence::class.java, true)
            val customView = field(paramsType, "o", View::class.java, true)
            return SamsungPickerBuilder(
                paramsContext as Context,
                builder,
                factory,
                params,
                title,
                negativeButton,
                customView,
            )
        }
    }
}

/*
 * Switches a source label between the one-line and two-line forms of a fixed phrase and widens the
 * neighbouring choice view so the first line fits. onGlobalLayout is the single entry point: it
 * runs on each layout pass, on reattach and after update, reading the stored text and enabled
 * flag. Only when enabled and the text, ignoring line breaks, equals the phrase does it pick a
 * form; otherwise the given text is shown and the choice's width restored.
 */
package net.renvezo.galaxycapture

import android.text.Layout
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import kotlin.math.ceil

/** Keeps the source name inline when it fits and wraps it only when the whole phrase does not. */
class MediaMicLabel(
    view: TextView,
    nativeChoice: View,
) : ViewTreeObserver.OnGlobalLayoutListener {
    private val label = view
    private val choice = nativeChoice
    /**
     * Captured once so the starting width can be restored when the phrase is not shown.
     */
    private val nativeWidth = nativeChoice.layoutParams.width
    private var text: CharSequence = view.text
    private var enabled = false

    init {
        label.viewTreeObserver.addOnGlobalLayoutListener(this)
        label.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Removing first prevents a double registration; the observer can differ once
                // attached, so the listener is re-added there.
                v.viewTreeObserver.removeOnGlobalLayoutListener(this@MediaMicLabel)
                v.viewTreeObserver.addOnGlobalLayoutListener(this@MediaMicLabel)
                onGlobalLayout()
            }

            override fun onViewDetachedFromWindow(v: View) {
                if (v.viewTreeObserver.isAlive) v.viewTreeObserver.removeOnGlobalLayoutListener(this@MediaMicLabel)
            }
        })
    }

    fun update(value: CharSequence, active: Boolean) {
        text = value
        enabled = active
        onGlobalLayout()
    }

    override fun onGlobalLayout() {
        val host = label.parent as? View ?: label
        val available = host.width - host.paddingLeft - host.paddingRight - label.compoundPaddingLeft - label.compoundPaddingRight
        // Line breaks are stripped so the wrapped form passed back in still counts as the phrase.
        val raw = text.toString().replace("\n", "").replace("\r", "")
        val inline = enabled && raw == INLINE
        reservePhraseWidth(inline, host)
        // Before layout, available is 0 or less and the given text stays; with 200px available and
        // a 180px phrase, the one-line form is used.
        val target =
            if (!inline || available <= 0) text
            else if (ceil(Layout.getDesiredWidth(INLINE, label.paint)) <= available) INLINE
            else WRAPPED
        // Skipping unchanged text avoids a new layout request on every pass.
        if (!TextUtils.equals(label.text, target)) label.setText(target)
    }

    /**
     * While the phrase is shown and the choice has no fixed width, widens it just enough for the first line of
     * the phrase when it sits among exactly three sibling choices of its class; otherwise restores its width.
     */
    private fun reservePhraseWidth(active: Boolean, host: View) {
        val params = choice.layoutParams
        var target = nativeWidth
        if (active && target == 0 && choice.parent is ViewGroup) {
            val parent = choice.parent as ViewGroup
            var weightedWidth = 0
            var weightedCount = 0
            for (index in 0 until parent.childCount) {
                val sibling = parent.getChildAt(index)
                if (sibling.javaClass == choice.javaClass) {
                    weightedWidth += sibling.width
                    weightedCount += 1
                }
            }
            val labelOverhead =
                host.paddingLeft + host.paddingRight + label.compoundPaddingLeft +
                    label.compoundPaddingRight + choice.paddingLeft + choice.paddingRight
            val minimumInlineWidth = labelOverhead +
                ceil(Layout.getDesiredWidth("メディアと", label.paint)).toInt()
            // Example: three siblings of 300px sum to 900; a 340px minimum exceeds the 300px share
            // and is under 900, so the choice becomes 340px.
            if (weightedCount == 3 && weightedWidth > 0 && minimumInlineWidth > weightedWidth / 3 && minimumInlineWidth < weightedWidth) {
                target = minimumInlineWidth
            }
        }
        // Layout params are reassigned only on change, since assigning them requests layout.
        if (params.width != target) {
            params.width = target
            choice.layoutParams = params
        }
    }

    companion object {
        private const val INLINE = "メディアとマイク"
        private const val WRAPPED = "メディアと\nマイク"
    }
}

package com.android.systemui.statusbar.phone

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/** Host stand-in: the cast icon controller whose visibility update the indicator hooks. */
class SamsungCastIconController {
    fun `access$updateIconVisibility`() = Unit
}

/** Host stand-in: the native chip class, with the fields the indicator checks. */
class TouchInterceptFrameLayout(context: Context) : FrameLayout(context) {
    var customClickListener: View.OnClickListener? = null
    var touchForwardView: View? = null
}

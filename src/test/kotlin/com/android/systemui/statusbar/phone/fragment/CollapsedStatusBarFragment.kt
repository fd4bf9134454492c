package com.android.systemui.statusbar.phone.fragment

import android.os.Bundle
import android.view.View

/** Host stand-in: the Android 16 status-bar fragment, with the fields the indicator binds. */
class CollapsedStatusBarFragment(
    @JvmField val mOngoingCastController: Any?,
    @JvmField val mStatusBar: View?,
    @JvmField val mOngoingCastChip: View?,
) {
    fun onViewCreated(view: View, state: Bundle?) = Unit
    fun onDestroyView() = Unit
}

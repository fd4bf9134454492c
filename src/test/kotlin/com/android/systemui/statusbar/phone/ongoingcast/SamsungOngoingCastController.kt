package com.android.systemui.statusbar.phone.ongoingcast

/** Host stand-in: the controller of the recording chip. */
class SamsungOngoingCastController {
    fun updateAll(reason: String) = Unit
}

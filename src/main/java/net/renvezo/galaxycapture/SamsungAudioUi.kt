/*
 * Swaps the label of the host recorder's "sound all" radio button for a microphone-only text when
 * the current output would keep media audio out of the recording, and keeps that label current
 * while the layout is shown. After the host builds its radio buttons, the hook finds the button,
 * saves its original text and builds a refresh task. That task asks the host's AudioUtil for the
 * output type and whether a device is plugged in. Device add and remove callbacks, route
 * broadcasts and microphone mute broadcasts all feed that one task on the main looper, and they
 * are registered only while the root view is attached.
 */
package net.renvezo.galaxycapture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import kotlin.jvm.JvmStatic
import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks
import net.renvezo.galaxycapture.hook.Reflect

object SamsungAudioUi {

    @JvmStatic
    fun install(rt: HookRuntime, loader: ClassLoader?) {
        val controller = Reflect.findClass(
            "com.samsung.android.app.smartcapture.screenrecorder.ScreenRecorderController",
            loader,
        )
        val audioUtil = Reflect.findClass(
            "com.samsung.android.app.smartcapture.screenrecorder.util.AudioUtil",
            loader,
        )
        Hooks.hookAllMethods(
            controller,
            "initializeRadioButtonsForNewLayout",
            object : HookCallback() {
                override fun afterHookedMethod(p: HookCallback.MethodHookParam) {
                    try {
                        val root = p.args[0] as View
                        val context = root.context
                        // getIdentifier looks the id up in the host package's resources; if no
                        // view carries that id, the hook returns without changing anything.
                        val id = context.resources.getIdentifier(
                            "radio_button_sound_all",
                            "id",
                            context.packageName,
                        )
                        val media = root.findViewById<View>(id) ?: return
                        val textView = Reflect.getObjectField(media, "textView") as TextView
                        // The original text is captured once so it can be put back whenever the
                        // conditions stop holding or a refresh fails.
                        val original = textView.text
                        val label = MediaMicLabel(textView, media)
                        // This is the module's own package context, used only to load its string
                        // resource into the host UI.
                        val module = context.createPackageContext(
                            "net.renvezo.galaxycapture",
                            0,
                        )
                        val audioManager = context.getSystemService(AudioManager::class.java)
                            ?: error("AudioManager unavailable")
                        // With a main-looper handler, every posted refresh and every device
                        // callback runs on the UI thread, where views are updated.
                        val handler = Handler(Looper.getMainLooper())
                        // Show "microphone only" when media audio cannot be captured from the speaker
                        val refresh = Runnable {
                            try {
                                val output = (Reflect.callStaticMethod(
                                    audioUtil,
                                    "getCurrentAudioOutputType",
                                    context,
                                ) as Number).toInt()
                                val headphones = Reflect.callStaticMethod(
                                    audioUtil,
                                    "checkCurrentAudioDevicePlugged",
                                    output,
                                ) as Boolean
                                // All four conditions must hold, and any one failing shows the
                                // original text. For example, unplugging wired headphones while
                                // the module is enabled, speakerMedia is off and the microphone is
                                // unmuted switches to the microphone-only text.
                                val text = if (
                                    rt.options!!.enabled() &&
                                    !rt.options!!.speakerMedia() &&
                                    !headphones &&
                                    !audioManager.isMicrophoneMute
                                ) {
                                    module.getText(R.string.microphone_only)
                                } else {
                                    original
                                }
                                // The second argument follows the enabled option, while the
                                // failure path below always passes false together with the
                                // original text.
                                label.update(text, rt.options!!.enabled())
                            } catch (error: Throwable) {
                                label.update(original, false)
                                Hooks.log("GalaxyCapture: sound label unavailable: $error")
                            }
                        }
                        val callback = object : AudioDeviceCallback() {
                            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) =
                                update()

                            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) =
                                update()

                            private fun update() {
                                // This debounces device events: a burst of adds and removes
                                // collapses into one refresh 150 ms after the last event.
                                handler.removeCallbacks(refresh)
                                handler.postDelayed(refresh, 150L)
                            }
                        }
                        val routeReceiver = object : BroadcastReceiver() {
                            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                                // Route and mute broadcasts post the refresh without the debounce
                                // delay.
                                handler.post(refresh)
                            }
                        }
                        root.addOnAttachStateChangeListener(
                            object : View.OnAttachStateChangeListener {
                                // These flags track which registrations succeeded, so detach
                                // unregisters only those; unregistering a receiver that was never
                                // registered throws.
                                private var devicesRegistered = false
                                private var receiverRegistered = false

                                override fun onViewAttachedToWindow(attachedView: View) {
                                    try {
                                        audioManager.registerAudioDeviceCallback(callback, handler)
                                        devicesRegistered = true
                                        val filter = IntentFilter(
                                            "android.media.STREAM_DEVICES_CHANGED_ACTION",
                                        ).apply {
                                            addAction(AudioManager.ACTION_MICROPHONE_MUTE_CHANGED)
                                        }
                                        context.registerReceiver(
                                            routeReceiver,
                                            filter,
                                            Context.RECEIVER_NOT_EXPORTED,
                                        )
                                        receiverRegistered = true
                                        // Refreshing once on attach makes the label match any
                                        // route change that happened while the view was detached.
                                        refresh.run()
                                    } catch (error: Throwable) {
                                        Hooks.log("GalaxyCapture: sound route listener unavailable: $error")
                                    }
                                }

                                override fun onViewDetachedFromWindow(detachedView: View) {
                                    try {
                                        if (devicesRegistered) {
                                            audioManager.unregisterAudioDeviceCallback(callback)
                                        }
                                        if (receiverRegistered) {
                                            context.unregisterReceiver(routeReceiver)
                                        }
                                    } catch (ignored: Throwable) {
                                    }
                                    // The flags are cleared even if unregistering threw, so the
                                    // next attach registers afresh. Pending refreshes are dropped
                                    // so none runs for a detached view.
                                    receiverRegistered = false
                                    devicesRegistered = false
                                    handler.removeCallbacks(refresh)
                                }
                            },
                        )
                        // Sets the label right away; if the view is attached later, the attach
                        // listener refreshes it again.
                        refresh.run()
                    } catch (error: Throwable) {
                        Hooks.log("GalaxyCapture: sound label unavailable: $error")
                    }
                }
            },
        )
    }
}

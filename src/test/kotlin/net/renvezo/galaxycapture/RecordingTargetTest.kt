/*
 * Tests the recording target picker flow. runtime() commits enabled, registers ConfigProvider and
 * builds a HookRuntime for the "samsung" host. state() builds a SamsungRecordingUi.State with the
 * views the picker uses, and register() puts it in the private static states map so that hooks and
 * receivers find it. The tests cover TargetBridge answering the task list only to the recorder
 * owner package, SelectionResultReceiver handling refused, invalid and approved answers, and
 * SamsungSelection binding an approval to one choice and mode. clear() cancels after each test,
 * since SamsungSelection keeps static state across tests.
 */
package net.renvezo.galaxycapture

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.display.VirtualDisplay
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper.getMainLooper
import android.os.ResultReceiver
import android.view.Surface
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import com.samsung.android.app.smartcapture.screenrecorder.ScreenRecorderController
import io.github.libxposed.api.StandInFramework
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.util.WeakHashMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RecordingTargetTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The receivers post results to this handler, and the tests idle the main looper to run them.
     */
    private val main = Handler(getMainLooper())

    /** Stands in for Samsung's radio button, with the fields the picker reads. */
    class Choice(c: Context) : LinearLayout(c) {
        val textView = TextView(c)
        val radioButton = RadioButton(c)
        val unselectedColor = 0
    }

    private fun runtime(): HookRuntime {
        // The preference must be committed and the provider set up before the HookRuntime is
        // built. Idling its worker then finishes the first settings read.
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit()
        Robolectric.setupContentProvider(ConfigProvider::class.java, ConfigProvider.URI.authority)
        return HookRuntime(context, "samsung", false).also { shadowOf(it.worker.looper).idle() }
    }

    /**
     * The state starts with id "7" selected, matching the recent task id used throughout.
     */
    private fun state(owner: Any) = SamsungRecordingUi.State(
        owner, View(context), context, LinearLayout(context), TextView(context), listOf(Choice(context)), context,
    ).apply {
        rows = ListView(context)
        section = TextView(context)
        other = TextView(context)
        message = TextView(context)
        selected = "7"
    }

    // Registered as the picker would, so the hooks and the cancel reach its choice.
    private fun register(owner: Any, os: SamsungRecordingUi.State) {
        // Writes straight into the private static map keyed by owner, which holds only a weak
        // reference to the state. The entry lasts only while the test keeps the owner and state
        // referenced.
        ReflectionHelpers.getStaticField<WeakHashMap<Any, WeakReference<SamsungRecordingUi.State>>>(
            SamsungRecordingUi::class.java, "states")[owner] = WeakReference(os)
    }

    @After
    fun clear() = SamsungSelection.cancel(null)

    @Test
    fun listIsAnsweredForTheModuleHostsAndRendered() {
        val rt = runtime()
        // A single recent task, id 7, whose base intent is this app's MainActivity.
        shadowOf(context.getSystemService(ActivityManager::class.java)).setRecentTasks(listOf(
            ActivityManager.RecentTaskInfo().apply {
                taskId = 7
                baseIntent = Intent().setClassName(context.packageName, MainActivity::class.java.name)
            },
        ))
        var answer: Bundle? = null
        // Stores only an OK answer; any other code leaves answer null.
        val reply = object : ResultReceiver(null) {
            override fun onReceiveResult(code: Int, data: Bundle?) { if (code == RESULT_OK) answer = data }
        }
        fun request(sender: String) = TargetBridge.Answers(rt).apply {
            // The PendingResult is built with uid 10123 and the sender's package as its last
            // arguments; the test varies only the package to change who is asking.
            setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 0, false, false, false, null, 0, 0, 10123, sender))
        }.onReceive(context, Intent(TargetBridge.ACTION).putExtra("operation", "list").putExtra("receiver", reply))
        // A sender other than the recorder owner package must get no OK reply.
        request("com.example.other")
        assertNull(answer)
        request(SamsungRecorderOwners.PACKAGE)
        val os = state(ScreenRecorderController()).apply { pickerMode = 2 }
        // The answered entries are added to the state, then rendered with an empty query.
        os.entries += answer!!.getParcelableArrayList("entries", Bundle::class.java)!!
        SamsungRecordingUi.render(os, "", {})
        // The recent task stands for its app; the same app's launcher entry is left out.
        val rows = os.rows!!
        assertEquals(1, rows.adapter.count)
        assertEquals("7", (rows.adapter.getItem(0) as Bundle).getString("id"))
        val row = rows.adapter.getView(0, null, rows) as LinearLayout
        // The row's second child shows the app's label.
        assertEquals(context.applicationInfo.loadLabel(context.packageManager), (row.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun refusedOrInvalidSelectionCancels() {
        val rt = runtime()
        val owner = ScreenRecorderController()
        val os = state(owner)
        register(owner, os)
        // Marks a picker as open, so the test can see the refusal clear it.
        SamsungSelection.picking = true
        // A refusal clears picking and the selection but leaves the guard allowed.
        SelectionResultReceiver(rt, owner, os, main).send(RESULT_CANCELED, null)
        shadowOf(getMainLooper()).idle()
        assertFalse(SamsungSelection.picking)
        assertNull(os.selected)
        assertTrue(rt.guard.allowed())
        // Without a cookie the answer is invalid: the recording is canceled and the host stops.
        SelectionResultReceiver(rt, owner, os, main).send(RESULT_OK, Bundle().apply { putInt("uid", 10123) })
        shadowOf(getMainLooper()).idle()
        // The invalid answer starts nothing, leaves no target and blocks the guard.
        assertEquals(0, owner.started)
        assertNull(SamsungSelection.target)
        assertFalse(rt.guard.allowed())
    }

    @Test
    fun approvedSelectionArmsGuardAndStartsCountdown() {
        val rt = runtime()
        val owner = ScreenRecorderController()
        val os = state(owner).apply { audioOnly = true }
        // A cookie, task id and uid together make a valid approval.
        SelectionResultReceiver(rt, owner, os, main).send(RESULT_OK, Bundle().apply {
            putBinder("cookie", Binder())
            putInt("task_id", 7)
            putInt("uid", 10123)
        })
        shadowOf(getMainLooper()).idle()
        // The approval starts the countdown once and carries audioOnly into the target as
        // appAudio.
        assertEquals(1, owner.started)
        assertTrue(SamsungSelection.approved && SamsungSelection.target!!.appAudio)
        // While the approved selection is pending, the guard cannot retire.
        assertFalse(rt.guard.canRetire())
    }

    @Test
    fun approvalHoldsOnlyForItsChoiceAndMode() {
        // Attached before any hook, so Hooks.hook and invoke both go through this framework.
        val framework = StandInFramework().also(Hooks::attach)
        val rt = runtime()
        val create = MediaProjection::class.java.getMethod("createVirtualDisplay", String::class.java, Int::class.java,
            Int::class.java, Int::class.java, Int::class.java, Surface::class.java, VirtualDisplay.Callback::class.java, Handler::class.java)
        // Innermost, so the chain ends before a real display is made.
        Hooks.hook(create, object : HookCallback() {
            // Returning a result from before skips the original method, so no display is created.
            override fun beforeHookedMethod(param: MethodHookParam) = param.setResult(null)
        })
        SamsungSelection.install(rt, javaClass.classLoader)
        val applied = mutableMapOf<String, Any?>()
        // Records each IMediaProjection call's name with its first argument and returns null for
        // every call. This shows which task id or launch cookie the hooks applied to the
        // projection.
        val impl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, args ->
            applied[m.name] = args?.firstOrNull()
            null
        } as IMediaProjection
        val projection = MediaProjection(context, impl)
        // Requests a virtual display through the hooks.
        fun record() = framework.invoke(create, projection, "r", 1, 1, 1, 0, null, null, null)
        val owner = ScreenRecorderController()
        val os = state(owner).apply { mode = 2 }
        register(owner, os)
        val start = ScreenRecorderController::class.java.getMethod("startCountDownTimer")
        // Each held start asks system_server to select the choice; the answer starts the countdown.
        fun pressAndApprove(id: String, task: Int) {
            framework.invoke(start, owner)
            // The newest app broadcast is the selection request. Its data bundle names the chosen
            // id, and its receiver takes the answer.
            val select = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
            assertEquals(id, select.getBundleExtra("data")!!.getString("id"))
            select.getParcelableExtra("receiver", ResultReceiver::class.java)!!.send(RESULT_OK, Bundle().apply {
                putBinder("cookie", Binder())
                putInt("task_id", task)
                putInt("uid", 10123)
            })
            shadowOf(getMainLooper()).idle()
        }
        pressAndApprove("7", 7)
        // Each approved selection starts the countdown once.
        assertEquals(1, owner.started)
        // The countdown was cancelled; Notes is chosen next and gets its own selection.
        os.selected = "9"
        pressAndApprove("9", 9)
        assertEquals(2, owner.started)
        record()
        // The display request carries task id 9 from the latest approval, not 7 from the first.
        assertEquals(9, applied["setTaskId"])
        // A full-screen start after an approval goes through untouched and gets no cookie.
        os.mode = 0
        applied.clear()
        // After the mode changes to 0, the start goes ahead without a selection broadcast and is
        // counted as the third start.
        framework.invoke(start, owner)
        record()
        assertEquals(3, owner.started)
        assertFalse("setLaunchCookie" in applied)
        // After the full-screen start, the guard can retire again.
        assertTrue(rt.guard.canRetire())
    }
}

package net.renvezo.galaxycapture

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper.getMainLooper
import android.os.ResultReceiver
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RecordingTargetTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val main = Handler(getMainLooper())

    class Owner {
        var started = 0
        fun startCountDownTimer() { started++ }
    }

    /** Stands in for Samsung's radio button, with the fields the picker reads. */
    class Choice(c: Context) : LinearLayout(c) {
        val textView = TextView(c)
        val radioButton = RadioButton(c)
        val unselectedColor = 0
    }

    private fun runtime(): HookRuntime {
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit()
        Robolectric.setupContentProvider(ConfigProvider::class.java, ConfigProvider.URI.authority)
        return HookRuntime(context, "samsung", false).also { shadowOf(it.worker.looper).idle() }
    }

    private fun state(owner: Any) = SamsungRecordingUi.State(
        owner, View(context), context, LinearLayout(context), TextView(context), listOf(Choice(context)), context,
    ).apply {
        rows = ListView(context)
        section = TextView(context)
        other = TextView(context)
        message = TextView(context)
        selected = "7"
    }

    @After
    fun clear() = SamsungSelection.cancel(null)

    @Test
    fun listIsAnsweredForTheModuleHostsAndRendered() {
        val rt = runtime()
        shadowOf(context.getSystemService(ActivityManager::class.java)).setRecentTasks(listOf(
            ActivityManager.RecentTaskInfo().apply {
                taskId = 7
                baseIntent = Intent().setClassName(context.packageName, MainActivity::class.java.name)
            },
        ))
        var answer: Bundle? = null
        val reply = object : ResultReceiver(null) {
            override fun onReceiveResult(code: Int, data: Bundle?) { if (code == RESULT_OK) answer = data }
        }
        fun request(sender: String) = TargetBridge.Answers(rt).apply {
            setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 0, false, false, false, null, 0, 0, 10123, sender))
        }.onReceive(context, Intent(TargetBridge.ACTION).putExtra("operation", "list").putExtra("receiver", reply))
        request("com.example.other")
        assertNull(answer)
        request(SamsungRecorderOwners.PACKAGE)
        val os = state(Owner()).apply { pickerMode = 2 }
        os.entries += answer!!.getParcelableArrayList("entries", Bundle::class.java)!!
        SamsungRecordingUi.render(os, "", {})
        // The recent task stands for its app; the same app's launcher entry is left out.
        val rows = os.rows!!
        assertEquals(1, rows.adapter.count)
        assertEquals("7", (rows.adapter.getItem(0) as Bundle).getString("id"))
        val row = rows.adapter.getView(0, null, rows) as LinearLayout
        assertEquals(context.applicationInfo.loadLabel(context.packageManager), (row.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun refusedOrInvalidSelectionCancels() {
        val rt = runtime()
        val owner = Owner()
        val os = state(owner)
        // Registered as the picker would, so the cancel reaches its choice.
        ReflectionHelpers.getStaticField<WeakHashMap<Any, WeakReference<SamsungRecordingUi.State>>>(
            SamsungRecordingUi::class.java, "states")[owner] = WeakReference(os)
        SamsungSelection.picking = true
        SelectionResultReceiver(rt, owner, os, main).send(RESULT_CANCELED, null)
        shadowOf(getMainLooper()).idle()
        assertFalse(SamsungSelection.picking)
        assertNull(os.selected)
        assertTrue(rt.guard.allowed())
        // Without a cookie the answer is invalid: the recording is canceled and the host stops.
        SelectionResultReceiver(rt, owner, os, main).send(RESULT_OK, Bundle().apply { putInt("uid", 10123) })
        shadowOf(getMainLooper()).idle()
        assertEquals(0, owner.started)
        assertNull(SamsungSelection.target)
        assertFalse(rt.guard.allowed())
    }

    @Test
    fun approvedSelectionArmsGuardAndStartsCountdown() {
        val rt = runtime()
        val owner = Owner()
        val os = state(owner).apply { audioOnly = true }
        SelectionResultReceiver(rt, owner, os, main).send(RESULT_OK, Bundle().apply {
            putBinder("cookie", Binder())
            putInt("task_id", 7)
            putInt("uid", 10123)
        })
        shadowOf(getMainLooper()).idle()
        assertEquals(1, owner.started)
        assertTrue(SamsungSelection.approved && SamsungSelection.target!!.appAudio)
        assertFalse(rt.guard.canRetire())
    }
}

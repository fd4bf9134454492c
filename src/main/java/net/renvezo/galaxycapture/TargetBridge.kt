/*
 * Lets SystemUI and the Samsung recorder ask system_server for recent tasks and launcher apps, and
 * to bring one of them to the front. request() broadcasts an operation with a ResultReceiver to
 * the android package. serve() registers Answers in system_server on the worker; Answers checks
 * who sent the request, runs the operation for the sender's user and replies with RESULT_OK and a
 * Bundle, or RESULT_CANCELED. requireReady() sends a health request and blocks until the reply or
 * a timeout.
 */
package net.renvezo.galaxycapture

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.BroadcastOptions
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.ResultReceiver
import android.os.UserHandle

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic
import net.renvezo.galaxycapture.hook.Reflect

object TargetBridge {
    const val ACTION = "net.renvezo.galaxycapture.TARGETS"

    @JvmStatic
    fun request(rt: HookRuntime, operation: String?, data: Bundle?, receiver: ResultReceiver?) {
        val intent = Intent(ACTION).setPackage("android")
            .putExtra("operation", operation)
            .putExtra("receiver", receiver)
        data?.let { intent.putExtra("data", it) }
        rt.context.sendBroadcast(
            intent,
            null,
            BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle(),
        )
    }

    @JvmStatic
    fun requireReady(rt: HookRuntime) {
        val latch = CountDownLatch(1)
        val ready = booleanArrayOf(false)
        // The reply is delivered on rt.worker, so calling requireReady on that worker's own thread
        // blocks the delivery and always times out.
        val receiver = object : ResultReceiver(rt.worker) {
            override fun onReceiveResult(code: Int, result: Bundle?) {
                ready[0] = code == Activity.RESULT_OK
                latch.countDown()
            }
        }
        request(rt, "health", null, receiver)
        // A timeout after 1500 ms or a RESULT_CANCELED reply both throw IllegalStateException
        // through error().
        if (!latch.await(1500, TimeUnit.MILLISECONDS) || !ready[0]) {
            error("System framework unavailable")
        }
    }

    /** Answers the requests in system_server, on the worker. */
    @JvmStatic
    fun serve(rt: HookRuntime) {
        val answers = Answers(rt)
        // Exported so other processes can reach it; the sender check in onReceive limits who gets
        // an answer.
        rt.context.registerReceiver(answers, IntentFilter(ACTION), null, rt.worker, Context.RECEIVER_EXPORTED)
        rt.ownReceiver(answers)
    }

    internal class Answers(private val rt: HookRuntime) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the module's hosts are answered; the system tells who sent the request.
            if (sentFromPackage != "com.android.systemui" && sentFromPackage != SamsungRecorderOwners.PACKAGE) return
            val reply = intent.getParcelableExtra("receiver", ResultReceiver::class.java) ?: return
            // Missing data reads as an empty Bundle, so "windows" is false and "id" is null.
            val data = intent.getBundleExtra("data") ?: Bundle.EMPTY
            // Tasks and apps are those of the sender's user.
            val user = context.createContextAsUser(UserHandle.getUserHandleForUid(sentFromUid), 0)
            // A framework that is not ready, or any failure, answers RESULT_CANCELED.
            runCatching {
                check(rt.options!!.enabled()) { "Framework not ready" }
                // health answers with a null Bundle; a missing select id fails at !! and is
                // answered with RESULT_CANCELED.
                when (intent.getStringExtra("operation")) {
                    "health" -> null
                    "list" -> Bundle().apply { putParcelableArrayList("entries", entries(user, data.getBoolean("windows"))) }
                    "select" -> select(user, data.getString("id")!!)
                    else -> error("Unknown operation")
                }
            }.onSuccess { reply.send(Activity.RESULT_OK, it) }
                .onFailure { reply.send(Activity.RESULT_CANCELED, null) }
        }

        /**
         * Int.MAX_VALUE requests all recent tasks, and RECENT_IGNORE_UNAVAILABLE leaves out
         * unavailable ones.
         */
        private fun recent(user: Context) = user.getSystemService(ActivityManager::class.java)!!
            .getRecentTasks(Int.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE)

        /**
         * Apps: each recent task by its app, in recent order, then every launcher app with recent_order
         * -1. Windows: each running task. A task's id is its task id, a launcher app's its package.
         */
        private fun entries(user: Context, windows: Boolean): ArrayList<Bundle> {
            val pm = user.packageManager
            val entries = ArrayList<Bundle>()
            fun add(id: String, key: String, label: CharSequence, detail: CharSequence?, pkg: String, order: Int) {
                entries += Bundle().apply {
                    putString("id", id)
                    putString("key", key)
                    putString("label", label.toString())
                    putString("detail", detail?.toString().orEmpty())
                    putString("package", pkg)
                    putInt("recent_order", order)
                }
            }
            // order is the index in the full recent list, counting skipped tasks, so the
            // recent_order values can have gaps.
            recent(user).forEachIndexed { order, task ->
                val pkg = task.baseIntent.component?.packageName
                if (pkg == null || windows && !task.isRunning) return@forEachIndexed
                // A package with no ApplicationInfo throws here, which fails the whole list
                // request.
                val label = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0))
                // For windows the key is the task id and the detail is the task's own label. For
                // apps the key is the package, so tasks of one app share a key.
                if (windows) add("${task.taskId}", "${task.taskId}", label, task.taskDescription?.label, pkg, order)
                else add("${task.taskId}", pkg, label, null, pkg, order)
            }
            if (!windows) {
                // Launcher apps are added even when they also appear as recent tasks, with the
                // package as id and recent_order -1.
                pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0).forEach {
                    add(it.activityInfo.packageName, it.activityInfo.packageName, it.loadLabel(pm), null, it.activityInfo.packageName, -1)
                }
            }
            return entries
        }

        /** Brings the chosen task to the front, or starts the chosen app, with a launch cookie. */
        private fun select(user: Context, id: String): Bundle {
            val cookie = ActivityOptions.LaunchCookie()
            val options = ActivityOptions.makeBasic().apply { setLaunchCookie(cookie) }.toBundle()
            // A numeric id such as "1234" is taken as a task id; anything else, such as a package
            // name, starts that package's launch intent.
            val taskId = id.toIntOrNull()
            val pkg = if (taskId == null) {
                user.startActivity(user.packageManager.getLaunchIntentForPackage(id)!!, options)
                id
            } else {
                // If the task is gone, first() throws and the request is answered with
                // RESULT_CANCELED.
                val task = recent(user).first { it.taskId == taskId }
                Reflect.callMethod(
                    Reflect.callStaticMethod(Reflect.findClass("android.app.ActivityTaskManager", null), "getService"),
                    "startActivityFromRecents", taskId, options,
                )
                task.baseIntent.component!!.packageName
            }
            return Bundle().apply {
                putBinder("cookie", cookie.binder)
                putInt("task_id", taskId ?: -1)
                // The uid is looked up in the sender's user; task_id is -1 when an app was started
                // rather than a task.
                putInt("uid", user.packageManager.getPackageUid(pkg, 0))
            }
        }
    }
}

package net.renvezo.galaxycapture

import android.app.Application
import android.app.Instrumentation
import android.os.Binder
import android.os.Build
import io.github.libxposed.api.StandInFramework
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Plays LSPosed's part on the stand-in: loads the entry named in java_init.list, starts it in each
 * app host process, and shows each runtime reading the real ConfigProvider and reporting its status.
 * Most Samsung and SystemUI classes are absent here, so their features log that they are
 * unavailable. In system_server the entry waits for ActivityManagerService.systemReady, which is
 * not called here: that host keeps its guard under /data/system.
 */
@RunWith(RobolectricTestRunner::class)
class ModuleStartExampleTest {
    @Test
    fun startsEachHost() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("config", 0).edit().putBoolean("enabled", true).commit()
        val entry = javaClass.classLoader!!.getResource("META-INF/xposed/java_init.list")!!.readText().trim()
        val onCreate = Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 36)
        fun load(process: String, framework: StandInFramework) =
            (Class.forName(entry).getDeclaredConstructor().newInstance() as XposedModule).apply {
                attachFramework(framework) {}
                onModuleLoaded(object : XposedModuleInterface.ModuleLoadedParam {
                    override fun isSystemServer() = process == "android"
                    override fun getProcessName() = process
                })
            }
        try {
            val system = StandInFramework()
            load("android", system).onSystemServerStarting { javaClass.classLoader!! }
            system.logs.forEach { println("framework log: $it") }
            assertTrue(system.logs.none { "unavailable" in it })
            for ((pkg, host) in listOf("com.android.systemui" to "systemui", SamsungRecorderOwners.PACKAGE to "samsung")) {
                val framework = StandInFramework()
                load(pkg, framework).onPackageReady(object : XposedModuleInterface.PackageReadyParam {
                    override fun getPackageName() = pkg
                    override fun getClassLoader() = javaClass.classLoader!!
                })
                // The provider tells hosts apart by the calling uid's packages.
                shadowOf(app.packageManager).setPackagesForUid(Binder.getCallingUid(), pkg)
                framework.invoke(onCreate, Instrumentation(), app)
                val status = app.getSharedPreferences("status", 0)
                val deadline = System.currentTimeMillis() + 5_000
                while (status.getString(host, null)?.startsWith("Ready") != true && System.currentTimeMillis() < deadline) {
                    Thread.sleep(20)
                }
                println("$host status: ${status.getString(host, null)}")
                framework.logs.forEach { println("$host log: $it") }
                assertTrue(status.getString(host, null)!!.startsWith("Ready; Options[enabled=true"))
                assertTrue(framework.logs.any { "unavailable" in it })
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}

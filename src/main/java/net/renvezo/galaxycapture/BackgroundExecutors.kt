package net.renvezo.galaxycapture

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object BackgroundExecutors {
    /** One named thread that runs tasks in submission order. */
    fun serial(name: String, daemon: Boolean): ExecutorService =
        Executors.newSingleThreadExecutor { task -> Thread(task, name).apply { isDaemon = daemon } }
}

package com.synerel.two_d_admin

import android.os.Looper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The backend stand-in's data file (stubs/backend/run sets BACKEND_DB), and waiting for the screens' requests.
 */
object Backend {

    private val busyStates = setOf(Thread.State.NEW, Thread.State.RUNNABLE, Thread.State.BLOCKED)

    private val file = File(System.getenv("BACKEND_DB") ?: "target/backend/db.json")

    fun write(data: String) = file.writeText(data)

    fun read(): JSONObject = JSONObject(file.readText())

    /**
     * Runs the main looper until every request thread of the app is idle and their replies have been handled.
     */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 20000
        do {
            looper.idle()
            Thread.sleep(20)
            val busy = Thread.getAllStackTraces().keys.any {
                it.name.startsWith("pool-") && it.state in busyStates
            }
        } while ((busy || !looper.isIdle) && System.currentTimeMillis() < deadline)
        looper.idle()
    }
}

/*
 * Records uncaught exceptions to a timestamped text file, then passes them on to whatever handler
 * was installed before. init captures the context and the previous handler. After that,
 * uncaughtException writes the file, logs through AppLogger and chains to the previous handler.
 */
package cn.dranorel.caller.util

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {

    private var context: Context? = null
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    companion object {
        /**
         * Lazily created shared instance; the private constructor makes this the only way to get
         * one.
         */
        val instance: CrashHandler by lazy { CrashHandler() }
    }

    fun init(ctx: Context) {
        // Keeps the application context, not the caller's, so no shorter-lived context is held.
        context = ctx.applicationContext
        // Read before replacing it so the earlier handler can still be called after the crash is
        // recorded.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        saveCrashLog(e)
        // Also log via AppLogger
        AppLogger.logCrash(e)
        // Chaining keeps the normal crash handling; if no handler existed before init, nothing
        // runs after the log is written.
        defaultHandler?.uncaughtException(t, e)
    }

    private fun saveCrashLog(e: Throwable) {
        try {
            // Without init the context is null and no file is written.
            val ctx = context ?: return
            val dir = File(ctx.getExternalFilesDir(null), "crash")
            if (!dir.exists()) dir.mkdirs()
            val sdf = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.CHINA)
            val filename = "crash_${sdf.format(Date())}.txt"
            val file = File(dir, filename)
            val writer = FileWriter(file)
            val printer = PrintWriter(writer)
            printer.println("=== Caller APP Crash Log ===")
            printer.println("Time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())}")
            printer.println("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            printer.println("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            printer.println("App Version: ${ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName}")
            printer.println("Thread: ${Thread.currentThread().name}")
            printer.println()
            printer.println("=== Stack Trace ===")
            e.printStackTrace(printer)
            printer.println()

            var cause = e.cause
            while (cause != null) {
                printer.println("=== Caused by ===")
                cause.printStackTrace(printer)
                cause = cause.cause
            }
            printer.flush()
            printer.close()
            Log.e("CrashHandler", "Crash log saved to: ${file.absolutePath}")
        } catch (ex: Exception) {
            Log.e("CrashHandler", "Failed to save crash log", ex)
        }
    }
}

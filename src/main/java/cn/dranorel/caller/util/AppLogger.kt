/*
 * Sends each log call to Logcat and also appends it as a line to a per-day text file under logs/
 * in the app's external files directory. init must run first: until it sets logDir, writes return
 * silently and the getters return null or an empty list. Each write opens the file in append mode
 * and closes it again, so no writer stays open, and write failures are reported only to Logcat.
 * init also deletes old daily files, and the getters expose today's file, its size, and a
 * newest-first list that also covers a sibling crash directory.
 */
package cn.dranorel.caller.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 应用日志工具
 * - 日志文件按天存放于外部应用文件目录下的 logs/ 目录
 * - 文件名格式: log_yyyy-MM-dd.txt，不同日期一天一个文件，初始化时清理非当天的日志
 */
object AppLogger {

    private const val TAG = "AppLogger"
    private var logDir: File? = null
    // A new formatter per use, since SimpleDateFormat is not thread-safe and threads log at once.
    private val dateFormat get() = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    /**
     * Gives times with milliseconds, e.g. 14:03:07.042.
     */
    private val timeFormat get() = SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA)

    fun init(context: Context) {
        // The directory is created if missing; if creation fails, later writes throw inside their
        // try blocks and are only logged to Logcat.
        logDir = File(context.getExternalFilesDir(null), "logs").apply {
            if (!exists()) mkdirs()
        }
        // This runs after logDir is assigned, because cleanOldLogs reads it and returns early
        // while it is null.
        cleanOldLogs()
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        writeLog("D", tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        writeLog("I", tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
        writeLog("W", tag, msg)
    }

    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
        // Only the message goes on the line; the stack trace follows as a separate block written
        // by writeException.
        writeLog("E", tag, msg)
        if (throwable != null) writeException(tag, throwable)
    }

    /**
     * Writes only to the file, not to Logcat; a throwable with a null message is logged as Unknown
     * crash.
     */
    fun logCrash(throwable: Throwable) {
        writeLog("FATAL", "CRASH", throwable.message ?: "Unknown crash")
        writeException("CRASH", throwable)
    }

    fun logSecurity(risks: List<String>, context: Context) {
        if (risks.isEmpty()) return
        val deviceInfo = "${DeviceUtils.getDeviceModel()} | ${DeviceUtils.getOsVersion()}"
        // An empty list writes nothing; risks ["root","hook"] give risks=[root,hook].
        writeLog("SECURITY", "SecurityCheck", "risks=[${risks.joinToString(",")}] device=$deviceInfo")
    }

    private fun writeLog(level: String, tag: String, msg: String) {
        try {
            // The file name comes from the date at write time, so entries written after midnight
            // go into the next day's file.
            val file = File(logDir ?: return, "log_${dateFormat.format(Date())}.txt")
            val time = timeFormat.format(Date())
            FileWriter(file, true).use {
                // Produces lines such as [14:03:07.042][I][Net] message.
                it.append("[$time][$level][$tag] $msg\n")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to write log", e)
        }
    }

    private fun writeException(tag: String, throwable: Throwable) {
        try {
            val file = File(logDir ?: return, "log_${dateFormat.format(Date())}.txt")
            FileWriter(file, true).use { writer ->
                val pw = PrintWriter(writer)
                pw.println("[${timeFormat.format(Date())}][EXCEPTION][$tag]")
                throwable.printStackTrace(pw)
                pw.println()
                // Pushes the PrintWriter's output to the FileWriter before use closes it.
                pw.flush()
            }
        } catch (_: Exception) { }
    }

    private fun cleanOldLogs() {
        try {
            val dir = logDir ?: return
            val today = dateFormat.format(Date())
            dir.listFiles()?.forEach { file ->
                if (file.name.startsWith("log_") && !file.name.contains(today)) {
                    file.delete()
                }
            }
        } catch (_: Exception) { }
    }

    fun getTodayLogFile(): File? {
        val dir = logDir ?: return null
        val file = File(dir, "log_${dateFormat.format(Date())}.txt")
        // An empty file counts as absent, so getTodayLogSize returns 0 both when the file is empty
        // and when it does not exist.
        return if (file.exists() && file.length() > 0) file else null
    }

    fun getAllLogFiles(): List<File> {
        val files = mutableListOf<File>()
        logDir?.listFiles()?.let(files::addAll)
        // crash is a sibling of logs under the same parent; if it does not exist, listFiles
        // returns null and nothing is added.
        logDir?.parentFile?.let { File(it, "crash") }?.listFiles()?.let(files::addAll)
        return files.sortedByDescending { it.lastModified() }
    }

    fun getTodayLogSize(): Long = getTodayLogFile()?.length() ?: 0
}

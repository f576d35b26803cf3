/*
 * Samples runtime metrics for the app process from /proc files, TrafficStats, the Java runtime and
 * the disk, and packs them with values from CatonMonitor and AppSession into one JSON report. The
 * CPU figure depends on state kept between calls: getCpuUsage compares the current process CPU
 * ticks and wall-clock time with those saved by the previous call, so buildReport should be called
 * repeatedly for the value to mean anything.
 */
package com.dratavia.abc.utils

import android.net.TrafficStats
import android.os.Build
import com.google.gson.JsonObject
import com.dratavia.core.AppSession
import org.json.JSONException
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

object PerformanceMonitor {

    /**
     * Holds the last read utime+stime in clock ticks. It keeps its old value when /proc cannot be
     * read.
     */
    private var cpuTime: Double = 0.toDouble()

    private var lastCpuTime: Double = 0.toDouble()

    /**
     * Starts at 0, so the first CPU sample divides by the whole epoch time and is near zero.
     */
    private var lastSampleTime: Long = 0L

    private var enabled: Boolean = true

    /**
     * Returns [name, utime, stime] from fields 2, 14 and 15 of /proc/<pid>/stat. All three entries
     * stay null if the file is missing, unreadable or empty.
     */
    fun readProcStat(pid: Int): Array<String?> {
        val file = "/proc/$pid/stat"
        val usageData = arrayOfNulls<String>(3)

        val processFile = File(file)

        if (processFile.exists() && processFile.canRead()) {

            try {

                RandomAccessFile(processFile, "r").use { r ->
                    val line = r.readLine()

                    if (line != null) {
                        // The split is on single spaces, so the indices assume the command name
                        // field contains no space.
                        val toks = line.split(" ".toRegex()).dropLastWhile{ it.isEmpty()}.toTypedArray()
                        usageData[0] = toks[1]
                        usageData[1] = toks[13]
                        usageData[2] = toks[14]
                    }
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            }

        }

        return usageData
    }

    fun getCpuUsage(pid: Int): Double {

        if (pid >= 0) {

            val procStats = readProcStat(pid)

            // Reads both ticks only when utime is present. Otherwise the previous cpuTime is
            // reused and the difference is 0.
            if (procStats[1] != null) {
                cpuTime = java.lang.Double.parseDouble(procStats[1]!!) + java.lang.Double.parseDouble(procStats[2]!!)
            }

        }

        val diffTime = cpuTime - lastCpuTime

        val diff = (System.currentTimeMillis() - lastSampleTime).toDouble()

        lastCpuTime = cpuTime

        lastSampleTime = System.currentTimeMillis()

        // The result is ticks per millisecond. For example, 50 ticks over 2000 ms gives 0.025.
        return diffTime / diff
    }

    fun getMemoryInfo(): Pair<Float, Float> {
        var free = 0f

        var total = 0f
        try {

            RandomAccessFile("/proc/meminfo", "r").use { file ->
                var info = file.readLine()
                while (info != null) {
                    info = info.toLowerCase()

                    if (info.startsWith("memtotal")) {
                        // meminfo lines look like "MemTotal: 3900000 kB". The second-to-last token
                        // is the kB figure, and dividing by 1024 gives MB.
                        total = info.split(" ").reversed()[1].toFloat() / 1024

                    } else if (info.startsWith("memfree")) {
                        // The "free" figure adds MemFree, Buffers and Cached.
                        free += info.split(" ").reversed()[1].toFloat() / 1024

                    } else if (info.startsWith("buffers")) {
                        free += info.split(" ").reversed()[1].toFloat() / 1024
                    } else if (info.startsWith("cached")) {
                        free += info.split(" ").reversed()[1].toFloat() / 1024
                    }

                    info = file.readLine()
                }
            }

        } catch (throwable: Throwable) {
            throwable.printStackTrace()

        }

        return total to free
    }

    fun buildReport(): JsonObject {
        val message = JsonObject()

        try {

            // Only JSONException is caught here, so any other exception from these calls reaches
            // the caller.
            message.addProperty("fps", CatonMonitor.fps)

            val cpu = getCpuUsage(android.os.Process.myPid())
            message.addProperty("cpu", cpu)

            val memory = getMemoryInfo()
            val memUse = getJavaHeapUsage()

            message.addProperty("memUse", memUse.toString())
            message.addProperty("memFree", memory.second.toString())


            val diskFree = File(StorageUtils.getExternalFilesPath()).freeSpace
            // Divides free bytes by 1024³, so the value is reported in GB.
            message.addProperty("diskFree", (diskFree / 1024f / 1024f / 1024f))

            message.addProperty("view", CatonMonitor.activityName)

            message.addProperty("cid", CatonMonitor.pageName)

            message.addProperty("pageNume", CatonMonitor.appVersion)

            message.addProperty("from", if (AppSession.isPad()) "APad" else "APhone")

            message.addProperty("NDevice", "${Build.BRAND}-${Build.MODEL}")

            message.addProperty("drataviaID", AppSession.getDrataviaId())

            message.addProperty("time", System.currentTimeMillis())

            message.addProperty("url", CatonMonitor.channel)

            message.addProperty("appVersion", "3.4.4")

            val totalRxBytes = TrafficStats.getTotalRxBytes()
            val totalTxBytes = TrafficStats.getTotalTxBytes()
            // The TrafficStats totals are cumulative byte counts. Multiplied by 1000 and divided
            // by 2000, they are halved, then scaled to MB when above 1024² and to KB otherwise.
            val totalBytes = ((totalRxBytes + totalTxBytes) * 1000).toDouble()

            val speed = totalBytes / 2000.0
            message.addProperty("speed", if (speed > 1024 * 1024) speed / (1024.0 * 1024.0) else speed / 1024.0)

        } catch (throwable: JSONException) {
            throwable.printStackTrace()
        }

        return message
    }

    fun getDirSize(file: File): Long {
        var size: Long = 0
        try {
            // listFiles returns null for a non-directory. The resulting exception is swallowed, so
            // that call contributes 0 or a partial sum.
            for (child in file.listFiles()) {
                if (child.isDirectory) {
                    size += getDirSize(child)
                } else {
                    size += child.length()
                }
            }
        } catch (throwable: Throwable) {
        }

        return size
    }

    private fun getJavaHeapUsage(): Float {
        // Heap in use is allocated minus free, in MB.
        return (Runtime.getRuntime().totalMemory() * 1.0f - Runtime.getRuntime().freeMemory() * 1.0f) / 1024.0f / 1024.0f
    }

}

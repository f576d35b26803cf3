/*
 * Runs the system ping five times with 1024-byte payloads against url and appends one value per
 * parsed reply line to the shared JsonArray. Only output lines starting with "1032" are parsed.
 * Any exception, such as a missing binary or a line with too few fields, is caught and its stack
 * trace printed.
 */
package com.dratavia.abc.web

import com.google.gson.JsonArray

class PingRunner(private val url: String, private val sink: JsonArray) {
    // Hands the value after "=" in the seventh field of each reply line to the sink
    fun run() = runCatching {
        val process = Runtime.getRuntime().exec(arrayOf("ping", "-c", "5", "-s", "1024", url))
        process.inputStream.use { input ->
            input.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    if (line.startsWith("1032")) {
                        line.split(" ")
                            .takeIf { it.size > 5 }
                            ?.let { tokens ->
                                val value = tokens[6].split("=")[1]
                                sink.add(value)
                            }
                    }
                }
            }
        }
    }.onFailure { it.printStackTrace() }
}

/*
 * Runnable that deletes the direct children of a directory whose last-modified time is earlier
 * than the cutoff. If the path is not a directory, nothing is deleted.
 */
package com.dratavia.libdownload

import java.io.File

class ExpiredFileCleaner(private val path: String) : Runnable {
    // files last modified more than 24 hours ago are deleted
    private val cutoffTime = System.currentTimeMillis()-86400000
    /**
     * The cutoff was set when this object was built, not when run starts. Subdirectories are not
     * searched.
     */
    override fun run() {
        try {
            val file = File(path)
            if (file.isDirectory) {
                for (child in file.listFiles()) {
                    if (child.lastModified()<cutoffTime) child.delete()
                }
            }
        }catch (it:Throwable){
            it.printStackTrace()
        }
    }

}

/*
 * Deletes a directory tree on whatever thread runs it, depth first: plain files, then each
 * subdirectory by recursion, then the directory itself.
 */
package com.dratavia.libdownload

import java.io.File

class DirectoryDeleteTask(
    private val path: String,
) : Runnable {
    override fun run() {
        runCatching {
            // The Boolean result is ignored, and exceptions are only printed.
            deleteDirectory(path)
        }.onFailure {
            it.printStackTrace()
        }
    }

    /**
     * 删除目录及目录下的文件
     * @param dir 要删除的目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    private fun deleteDirectory(dir: String): Boolean {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        var dir = dir
        if (!dir.endsWith(File.separator)) dir += File.separator
        val dirFile = File(dir)
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory) {
            // A missing path or a plain file is left alone.
            return false
        }
        // 删除文件夹中的所有文件包括子目录
        val files = dirFile.listFiles()
        // listFiles gives null on an I/O error, which leaves only the final delete, and that fails
        // on a non-empty folder.
        if (files != null) {
            for (file in files) {
                // 删除子文件
                if (file.isFile) {
                    file.delete()
                } else if (file.isDirectory) {
                    // 删除子目录
                    deleteDirectory(file.absolutePath)
                }
            }
        }

        // 删除当前目录
        return dirFile.delete()
    }

}

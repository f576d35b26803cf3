package com.dratavia.packer.core

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Packs files into one zip archive at target; each file is stored under its own name.
 */
class FilePacker(private val target: File) {

    fun pack(files: List<File>) {
        ZipOutputStream(FileOutputStream(target)).use { zip ->
            files.forEach { file ->
                zip.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }
}

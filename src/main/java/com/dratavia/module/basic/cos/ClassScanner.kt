/*
 * Collects the fully qualified names of the classes in one package by one of two paths. When the
 * app runs from an existing APK, every dex entry whose name starts with the package and a dot is
 * taken, so subpackages are included. Otherwise the package's resources on the class loader are
 * walked, and only classes directly in the package are taken. The result is empty when nothing
 * matches.
 */
package com.dratavia.module.basic.cos

import android.content.Context
import dalvik.system.DexFile
import java.io.File
import java.util.jar.JarFile

/**
 * 扫描指定包名下的所有类名：APK 中读 dex，其余情况读类路径上的目录和 jar
 */
object ClassScanner {

    fun findClassNames(context: Context, packageName: String): List<String> {
        val names = ArrayList<String>()
        val sourceDir = context.applicationInfo.sourceDir
        if (sourceDir != null && sourceDir.endsWith(".apk") && File(sourceDir).exists()) {
            val dexFile = DexFile(sourceDir)
            try {
                val entries = dexFile.entries()
                while (entries.hasMoreElements()) {
                    val name = entries.nextElement()
                    // The trailing dot keeps a package such as "a.bc" from matching "a.b".
                    if (name.startsWith("$packageName.")) names.add(name)
                }
            } finally {
                dexFile.close()
            }
            return names
        }
        // For example, "a.b" becomes "a/b". A jar entry "a/b/C.class" yields "a.b.C".
        // "a/b/c/D.class" is skipped, because a slash follows position 4.
        val path = packageName.replace('.', '/')
        val urls = context.classLoader.getResources(path)
        while (urls.hasMoreElements()) {
            val url = urls.nextElement()
            when (url.protocol) {
                "file" -> File(url.toURI()).listFiles()?.forEach {
                    if (it.name.endsWith(".class")) names.add("$packageName.${it.name.removeSuffix(".class")}")
                }
                "jar" -> JarFile(url.path.substringAfter("file:").substringBefore("!")).use { jar ->
                    jar.entries().asSequence().map { it.name }
                        .filter { it.startsWith("$path/") && it.endsWith(".class") && it.indexOf('/', path.length + 1) < 0 }
                        .forEach { names.add(it.removeSuffix(".class").replace('/', '.')) }
                }
            }
        }
        return names
    }
}

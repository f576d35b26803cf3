/*
 * Checks that DownloadRepository stores and reads back download and cache records, both on a fresh
 * database and on one left at version 1. Each test calls DownloadRepository.init before reading
 * instance, which the !! relies on.
 */
package com.dratavia.libdownload

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun storesAndReadsBackDownloadAndCacheRecords() = runBlocking {
        DownloadRepository.init(context)
        val repository = DownloadRepository.instance!!
        val info = DownloadInfo(0, "c1", "https://cdn/a.mp4", "100", "/v/a.mp4", 1L, "mp4", 0L, 100L, 0f, 1)
        // The id returned by insertDownload is written back into did, so the record can equal the
        // one findDownload returns.
        info.did = repository.insertDownload(info).toInt()

        assertEquals(info, repository.findDownload("https://cdn/a.mp4", "c1"))
        assertEquals(listOf(info), repository.getDownloadsByCids(listOf("c1")))

        repository.saveCache("crash", "first", "k")
        repository.saveCache("crash", "second", "k")
        // Saving twice under the same type and key keeps one entry, and that entry holds the later
        // value.
        assertEquals(1, repository.countCacheByType("crash"))
        assertEquals("second", repository.getCache("crash", "k")?.value)
    }

    @Test
    fun opensAVersion1DatabaseThroughTheMigrations() = runBlocking {
        // A database named app is created by hand with the version 1 download_info table and one
        // row before init opens it, so the repository has to migrate it.
        context.openOrCreateDatabase("app", Context.MODE_PRIVATE, null).use { db ->
            db.execSQL("CREATE TABLE download_info (did INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, cid TEXT NOT NULL, url TEXT NOT NULL, version TEXT NOT NULL, local_path TEXT NOT NULL, create_time INTEGER NOT NULL, type TEXT NOT NULL)")
            db.execSQL("INSERT INTO download_info (cid, url, version, local_path, create_time, type) VALUES ('c1', 'https://cdn/c.zip', '3_7', '/c/c.zip', 5, 'zip')")
            db.version = 1
        }

        DownloadRepository.init(context)
        val repository = DownloadRepository.instance!!
        val old = repository.findDownload("https://cdn/c.zip", "c1")!!
        // The version 1 row had no finish or length columns; after the migrations it reads finish
        // 1 and length 0L.
        assertEquals(1, old.finish)
        assertEquals(0L, old.length)
        // The hand-made file has no cache table, so a working cache shows that the migrations
        // created it.
        repository.saveCache("situation2", "url", "1")
        assertEquals("url", repository.getCache("situation2", "1")?.value)
    }
}

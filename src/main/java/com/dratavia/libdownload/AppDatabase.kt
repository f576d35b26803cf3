/*
 * Room database at schema version 4 over the DownloadInfo and CacheInfo entities, with one DAO for
 * each.
 */
package com.dratavia.libdownload

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [DownloadInfo::class, CacheInfo::class], version = 4)
abstract class AppDatabase : RoomDatabase() {
    abstract fun downloadInfoDao(): DownloadDao
    abstract fun cacheDao(): CacheDao
}

/*
 * Wraps the Room database file "app" in one process-wide repository, which init creates and
 * callers then read through instance. Download calls go straight to the download DAO, and several
 * queries are fixed to the mp4 type. Cache entries are upserted by type and key. Blocking methods
 * run on the caller's thread, which the builder allows even on the main thread. Suspend methods
 * use Room's suspend DAO calls.
 */
package com.dratavia.libdownload

import android.content.Context
import androidx.room.Room

class DownloadRepository(context: Context) {

    /**
     * The migrations 1→2, 2→3 and 3→4 let a file at any older version open at version 4. Without a
     * migration for a step, Room throws when it opens that file.
     */
    private val database = Room.databaseBuilder(
        context,
        AppDatabase::class.java, "app"
    )
        .allowMainThreadQueries()
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3,MIGRATION_3_4)
        .build()

    fun insertDownload(info: DownloadInfo): Long {
        return database.downloadInfoDao().insert(info)
    }

    fun updateDownload(info: DownloadInfo) {
        database.downloadInfoDao().update(info)
    }

    fun findDownload(url: String, cid: String): DownloadInfo? {
        return database.downloadInfoDao().findByUrlAndCid(url, cid)
    }
    fun clearDownloads(){
        database.downloadInfoDao().deleteMp4AndZip()
    }

    fun countCacheByType(type:String):Int {
        return database.cacheDao().countByType(type)
    }
    fun deleteCacheByType(type:String){
         database.cacheDao().deleteByType(type)
    }

    fun saveCache(type:String, value:String, key:String) {
       // Upsert: a row found for the type and key gets the new value and is updated; otherwise a
       // new row is inserted with cid 0 so that Room assigns the id.
       val cache=database.cacheDao().findByTypeAndKey(type,key)
        DownloadLogger.log("updateCacheInfo："+cache)
        // update returns Unit, so let yields a non-null result and the elvis branch runs only when
        // no row was found.
        cache?.let {
            it.value=value
            database.cacheDao().update(it)
        }?:database.cacheDao().insert(CacheInfo(0,key,type,value))
    }

    /**
     * Does the same upsert as saveCache through the suspend DAO calls. The id of a newly inserted
     * row is not returned.
     */
    suspend fun saveCacheSuspend(type:String, value:String, key:String) {
        val cache=database.cacheDao().findByTypeAndKeySuspend(type,key)
        cache?.let {
            it.value=value
            it.key=key
            database.cacheDao().updateSuspend(it)
        }?:database.cacheDao().insertCacheInfo(CacheInfo(0,key,type,value))
    }
    suspend fun getCache(type:String,key:String):CacheInfo?{
       return database.cacheDao().findByTypeAndKeySuspend(type,key)
    }

    /**
     * Always returns a row that holds the given value: either the existing row, updated, or a
     * newly inserted one.
     */
    suspend fun getOrCreateCache(type:String,key:String,value:String):CacheInfo{
        val cache=database.cacheDao().findByTypeAndKeySuspend(type,key)
        cache?.let {
            it.value = value
            database.cacheDao().updateSuspend(it)
            return it
        }
        val it = CacheInfo(0,key,type,value)
        // insertCacheInfo returns the rowid, so the returned object has its real cid instead of 0.
        // The value is narrowed to Int because cid is an Int.
        it.cid=database.cacheDao().insertCacheInfo(it).toInt()
        return it
    }
    suspend fun removeCache(cache:CacheInfo) {
        database.cacheDao().deleteSuspend(cache)
    }

    suspend fun findCachesByType(type:String):List<CacheInfo>? {
        return database.cacheDao().findByTypeSuspend(type)
    }

    fun findDownloadsByCids(cids: List<String>): List<DownloadInfo>? {
        // Only rows of type mp4 whose cid is in the given list are returned.
        return database.downloadInfoDao().findByCidsAndType(cids,"mp4")
    }
    suspend fun findDownloadsByCidsSuspend(cids: List<String>): List<DownloadInfo>? {
        return database.downloadInfoDao().findByCidsAndTypeSuspend(cids,"mp4")
    }

    fun findDownloadByUrl(url: String): DownloadInfo? {
        return database.downloadInfoDao().findByUrl(url)
    }

    fun deleteDownload(info: DownloadInfo) {
        database.downloadInfoDao().delete(info)
    }

    fun findDownloadsByType(type: String): List<DownloadInfo>? {
        return database.downloadInfoDao().findByType(type)
    }

    fun deleteDownloadByCid(cid:String){
        database.downloadInfoDao().deleteByCid(cid)
    }

    fun deleteDownloadByPath(absolutePath: String) {
        database.downloadInfoDao().deleteByLocalPath(absolutePath)
    }

    fun getAllDownloads(): List<DownloadInfo> {
        return database.downloadInfoDao().findAllFinishedMp4()
    }

    fun getDownloadsByCids(cids: List<String>): List<DownloadInfo> {
        return database.downloadInfoDao().findFinishedMp4ByCids(cids)
    }

    /**
     * Returns one new rowid per inserted record.
     */
    fun insertDownloads(downloadsNeedInsert: List<DownloadInfo>): List<Long> {
        return database.downloadInfoDao().insertAll(downloadsNeedInsert)
    }

    companion object{
        /**
         * Stays null until init is called. Each init call replaces it with a new repository, which
         * builds a new database instance.
         */
        var instance: DownloadRepository? = null
        fun init(context: Context){
            instance = DownloadRepository(context)
        }
    }

}

/*
 * Room DAO for the cache_json table, where rows are found by the pair of type and key. It has
 * blocking and suspend versions of lookup, insert and update, and the blocking ones depend on the
 * database allowing main-thread queries. A lookup by type and key returns at most one row, or null
 * when none matches.
 */
package com.dratavia.libdownload

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface CacheDao {
    /**
     * key is quoted because KEY is an SQLite keyword.
     */
    @Query("SELECT * FROM cache_json WHERE type=:type AND `key`=:key LIMIT 1")
    fun findByTypeAndKey(type: String, key: String): CacheInfo?

    @Query("SELECT * FROM cache_json WHERE type=:type AND `key`=:key LIMIT 1")
    suspend fun findByTypeAndKeySuspend(type: String, key: String): CacheInfo?

    @Query("SELECT * FROM cache_json WHERE type=:type")
    suspend fun findByTypeSuspend(type: String): List<CacheInfo>?

    @Query("SELECT count(*) FROM cache_json WHERE type=:type")
    fun countByType(type: String): Int

    @Insert
    suspend fun insertCacheInfo(cache: CacheInfo): Long

    @Update
    suspend fun updateSuspend(cache: CacheInfo): Unit

    @Delete
    suspend fun deleteSuspend(cache: CacheInfo): Unit

    @Insert
    fun insert(cache: CacheInfo)

    @Update
    fun update(cache: CacheInfo)

    @Query("DELETE FROM cache_json WHERE type=:type")
    fun deleteByType(type: String): Unit
}

/*
 * Room data access for the download_info table, with lookups by url, cid, type or local path.
 */
package com.dratavia.libdownload

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface DownloadDao {

    @Query("SELECT * FROM download_info WHERE url = :url LIMIT 1")
    fun findByUrl(url: String): DownloadInfo?

    @Query("SELECT * FROM download_info WHERE url = :url AND cid = :cid LIMIT 1")
    fun findByUrlAndCid(url: String, cid: String): DownloadInfo?

    @Query("SELECT * FROM download_info WHERE cid IN (:cid) AND type=:type ORDER BY create_time")
    suspend fun findByCidsAndTypeSuspend(
        cid: List<String>,
        type: String,
    ): List<DownloadInfo>?

    @Query("SELECT * FROM download_info WHERE type='mp4' AND finish=1")
    fun findAllFinishedMp4(): List<DownloadInfo>

    /**
     * Only mp4 rows marked finish=1, oldest first.
     */
    @Query("SELECT * FROM download_info WHERE cid IN (:cids) AND type='mp4' AND finish=1 ORDER BY create_time")
    fun findFinishedMp4ByCids(cids: List<String>): List<DownloadInfo>

    /**
     * An empty cid list matches nothing; results come oldest create_time first.
     */
    @Query("SELECT * FROM download_info WHERE cid IN (:cid) AND type=:type ORDER BY create_time")
    fun findByCidsAndType(
        cid: List<String>,
        type: String,
    ): List<DownloadInfo>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(downloaded: DownloadInfo): Long

    /**
     * REPLACE deletes any row that clashes on the primary key and inserts the new one; the row ids
     * come back in list order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(list: List<DownloadInfo>): List<Long>

    /**
     * Leaves rows of every other type.
     */
    @Query("DELETE FROM download_info WHERE type='mp4' OR type='zip'")
    fun deleteMp4AndZip()

    @Delete
    fun delete(downloaded: DownloadInfo)

    /**
     * Removes every row with this cid, whatever its type or url.
     */
    @Query("DELETE FROM download_info WHERE cid=:cid")
    fun deleteByCid(cid: String)

    @Query("SELECT * FROM download_info WHERE type=:type")
    fun findByType(type: String): List<DownloadInfo>?

    @Update
    fun update(downloaded: DownloadInfo)

    /**
     * Exact string match, so a path spelled differently removes nothing.
     */
    @Query("DELETE FROM download_info WHERE local_path=:path")
    fun deleteByLocalPath(path: String)
}

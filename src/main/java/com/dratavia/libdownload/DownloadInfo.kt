package com.dratavia.libdownload

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "download_info",
)
/**
 * With autoGenerate, a did of 0 lets Room assign the next id on insert.
 */
data class DownloadInfo(
    @PrimaryKey(autoGenerate = true)
    var did: Int, //任务ID
    val cid: String, //卡片ID
    val url: String, //文件下载地址
    var version: String, //资源版本号
    @ColumnInfo(name = "local_path")
    var localPath: String, //文件本地保存路径
    @ColumnInfo(name = "create_time")
    var createTime: Long, //任务创建时间
    val type: String, // 文件类型，如 mp4、zip
    @ColumnInfo(name = "start_time")
    var startTime: Long, // 开始下载的时间
    var length: Long, // 已下载的文件大小
    var speed: Float, // 下载的速度
    var finish:Int, // 下载是否完成，0=未完成，1=完成
)

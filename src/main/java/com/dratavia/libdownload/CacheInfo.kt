/*
 * One cache_json row, a string value stored under a type and key. A cid of 0 lets Room assign the
 * id on insert.
 */
package com.dratavia.libdownload

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cache_json")
data class CacheInfo(
    @PrimaryKey(autoGenerate = true)
    var cid: Int,
    var key: String,
    val type: String,
    var value: String
)

/*
 * Immutable level record with a title, separate pad and phone image URLs, and a nullable msg.
 */
package com.dratavia.module.home.bean

data class KetLevelDetail(
    val id: Int,
    val level: Int,
    val title: String,
    val padImageUrl: String,
    val phoneImageUrl: String,
    val msg: String?
)

/*
 * Pairs a nullable title and item list with non-null icon, text, url and landscape.
 */
package com.dratavia.abc.bean

data class Promotion(
    var title: String?,
    var items: List<PromotionItem>?,
    val icon: String,
    val text: String,
    val url: String,
    val landscape: Boolean
)

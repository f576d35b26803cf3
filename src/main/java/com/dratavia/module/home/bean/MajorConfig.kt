/*
 * Holds a list of lists of MajorNod alongside cid, level and a nullable title.
 */
package com.dratavia.module.home.bean

data class MajorConfig(val majorConfig: List<List<MajorNod>>,
                       val cid: String, val residueCourseNum: Int, val level: Int, val ketLevelTitle: String?)

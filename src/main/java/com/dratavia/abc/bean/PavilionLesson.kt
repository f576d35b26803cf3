/*
 * Java-serializable type plus fixed banner list; serializing succeeds only if each BaseLesson is
 * Serializable.
 */
package com.dratavia.abc.bean

import java.io.Serializable

data class PavilionLesson(
        var type: String,
        val banners: ArrayList<BaseLesson>
) : Serializable

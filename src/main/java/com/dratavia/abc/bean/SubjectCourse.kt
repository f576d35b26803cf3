/*
 * Groups a type's name, description and key with its SubjectDetails list; Java serialization also
 * needs SubjectDetails serializable.
 */
package com.dratavia.abc.bean

import java.io.Serializable

data class SubjectCourse(
    var typeName: String,
    var typeDescription: String,
    var type: String,
    var themeLessons: List<SubjectDetails>
) : Serializable

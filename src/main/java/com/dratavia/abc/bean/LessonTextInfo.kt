/*
 * Holds one styled text entry, and every field, including the lock flag, may be null.
 */
package com.dratavia.abc.bean

data class LessonTextInfo(var content: String?,
              var color: String?,
              var backgroundColor: String?,
              var showLockImage: Boolean?,
              var subContent: String?)

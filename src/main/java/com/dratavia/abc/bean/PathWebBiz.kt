/*
 * Describes one banner: its type, page URL, and landscape and voice-auth flags.
 */
package com.dratavia.abc.bean

data class PathWebBiz(
        var type: String,
        var pageURL: String,
        var landscape: Boolean,
        var voiceAuth: Boolean
)

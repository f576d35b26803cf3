/*
 * Mutable record of a summary's URL, name, landscape, locked and status flags, and message.
 */
package com.dratavia.abc.bean

data class NodeSummary(
        var summaryUrl: String,
        var summaryName: String,
        var summaryLandscape: Boolean,
        var summaryLocked: Boolean,
        var summaryStatus: Boolean,
        var summaryMsg:String

)

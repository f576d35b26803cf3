/*
 * Wraps an external game list that may be null, not just empty.
 */
package com.dratavia.abc.bean

data class OtherInfo(
        var external_games: List<ExternalGame>?
)

/*
 * Pairs a server name with DrataviaASRParams, which may be null.
 */
package com.dratavia.abc.bean

data class SpeechService(var serverName: String, var params: DrataviaASRParams?)

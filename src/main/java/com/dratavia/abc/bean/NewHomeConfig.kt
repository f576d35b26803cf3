/*
 * Wraps a list of IndexComponent in bizData and implements java.io.Serializable.
 */
package com.dratavia.abc.bean

import java.io.Serializable

data class NewHomeConfig(var bizData: List<IndexComponent>) : Serializable

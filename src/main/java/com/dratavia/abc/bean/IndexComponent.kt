/*
 * A record of a type, an integer cache, and an optional param; it is Serializable, so Java
 * serialization can carry it.
 */
package com.dratavia.abc.bean

import java.io.Serializable

data class IndexComponent(var type: String, var cache: Int, var param: String?): Serializable

/*
 * Holds one node's values in read-only properties; only msg may be null.
 */
package com.dratavia.abc.module.step.bean

data class NodeNormal(val landscape: Boolean,
                      val status: Boolean,
                      val pageUrl: String,
                      val name: String,
                      val locked: Boolean,
                      val msg: String?)

/*
 * Bundles three required non-null strings that are compared by value as a data class.
 */
package com.dratavia.module.basic.bean

data class Credentials(
        val sessionToken: String,
        val tmpSecretId: String,
        val tmpSecretKey: String)

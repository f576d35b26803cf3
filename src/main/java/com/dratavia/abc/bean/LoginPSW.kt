/*
 * Holds a login's putaoid and token, both kept as strings.
 */
package com.dratavia.abc.bean

/**
 * Fields are read-only; use copy() to change one.
 */
data class LoginPSW(

    val putaoid: String,
    val token: String

)

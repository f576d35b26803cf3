/*
 * Mutable record of preg, country, code and phone strings, none nullable.
 */
package com.dratavia.module.login.bean

data class Country(var preg: String, var country: String, var code: String, var phone: String)

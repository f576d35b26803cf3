/*
 * Read-only wrapper around a list of LoginCountryItem entries.
 */
package com.dratavia.module.login.bean

data class LoginCountry(val items: List<LoginCountryItem>)

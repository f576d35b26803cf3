/*
 * Matches "+", the code and the phone against the country's whole preg pattern.
 */
package com.dratavia.module.login

import com.dratavia.module.login.bean.Country
import java.util.regex.Pattern

fun Country.matchesCountry(phone: String): Boolean {
   return Pattern.matches(preg, "+$code$phone")
}

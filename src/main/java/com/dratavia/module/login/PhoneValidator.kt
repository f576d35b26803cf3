package com.dratavia.module.login

import com.dratavia.module.login.bean.Country
import java.util.regex.Pattern

fun Country.checkPhone(phone: String): Boolean {
   return Pattern.matches(preg, "+$code$phone")
}

/*
 * Unit tests of Country.matchesCountry with two country patterns. They need no Robolectric runner,
 * since only the pattern logic is exercised.
 */
package com.dratavia.module.login

import com.dratavia.module.login.bean.Country
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneValidatorTest {
    /**
     * The pattern accepts an optional +86, then 1 with a second digit from 3 to 9, then nine more
     * digits: 11 digits for a bare number.
     */
    private val china = Country("^(\\+?86)?(1[3-9])\\d{9}$", "中国", "86", "")

    @Test
    fun theDefaultPatternTakesMainlandMobileNumbersOnly() {
        assertTrue(china.matchesCountry("13912345678"))
        assertTrue(china.matchesCountry("19912345678"))
        // This fails on its second digit, 2. The next two fail on length, with 10 and 12 digits.
        assertFalse(china.matchesCountry("12912345678"))
        assertFalse(china.matchesCountry("1391234567"))
        assertFalse(china.matchesCountry("139123456789"))
        assertFalse(china.matchesCountry(""))
    }

    @Test
    fun theNumberIsCheckedWithTheCountrysPrefix() {
        // the pattern sees "+<code><phone>": a number valid in one country fails under another code
        assertFalse(china.copy(code = "852").matchesCountry("13912345678"))
        val hongKong = Country("^(\\+?852)?[5-9]\\d{7}$", "中国香港", "852", "")
        // Eight digits starting with 5 to 9, so a leading 4 on the next line fails.
        assertTrue(hongKong.matchesCountry("51234567"))
        assertFalse(hongKong.matchesCountry("41234567"))
    }
}

package com.dratavia.abc.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

/** The child's age shown after the profile is saved counts full years since the birthday. */
class DateUtilsTest {
    private fun fiveYearsAgoPlusDays(days: Int) = Calendar.getInstance().apply {
        add(Calendar.YEAR, -5)
        add(Calendar.DAY_OF_MONTH, days)
    }.time

    @Test
    fun aBirthdayAlreadyPassedThisYearCountsTheFullYears() {
        assertEquals(5, DateUtils.yearsSince(fiveYearsAgoPlusDays(-1)))
    }

    @Test
    fun aBirthdayTodayCountsAsReached() {
        assertEquals(5, DateUtils.yearsSince(fiveYearsAgoPlusDays(0)))
    }

    @Test
    fun aBirthdayStillAheadThisYearCountsOneYearLess() {
        assertEquals(4, DateUtils.yearsSince(fiveYearsAgoPlusDays(1)))
    }
}

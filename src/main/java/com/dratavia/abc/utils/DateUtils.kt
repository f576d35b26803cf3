/*
 * Date helpers: whole years elapsed since a date, and millisecond timestamps formatted as
 * minute-precision text.
 */
package com.dratavia.abc.utils

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateUtils {

    private val twoDigitFormat = DecimalFormat("00")

    /**
     * 从出生日期生成年龄
     * @param date 出生日期
     * @return 该日期距今几年
     */
    fun yearsSince(date:Date):Int{
        val nowCalendar = Calendar.getInstance()
        // A date in the future yields 0 instead of a negative age.
        if (nowCalendar.time.before(date))return 0
        val nowYear = nowCalendar.get(Calendar.YEAR)
        val nowMonth = nowCalendar.get(Calendar.MONTH)
        val nowDate = nowCalendar.get(Calendar.DAY_OF_MONTH)

        nowCalendar.time = date

        val year = nowCalendar.get(Calendar.YEAR)
        val month = nowCalendar.get(Calendar.MONTH)
        val dateOfMonth = nowCalendar.get(Calendar.DAY_OF_MONTH)

        var age = nowYear - year
        // The year difference drops by one if this year's anniversary hasn't arrived yet. For
        // example, a birth on the 11th with today the 10th of the same month turns 24 into 23.
        if (nowMonth <= month) {
            if (nowMonth == month) {
                if (nowDate < dateOfMonth) {
                    age--
                }
            } else {
                age--
            }
        }
        return age
    }

    fun formatDateTime(timeInMillis: Long): String? {
        // Uses the default locale and time zone, so the same instant prints differently across
        // devices.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        return dateFormat.format(Date(timeInMillis))
    }
}

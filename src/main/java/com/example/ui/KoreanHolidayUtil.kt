package com.example.ui

import com.ibm.icu.util.Calendar
import com.ibm.icu.util.DangiCalendar
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.JulianFields
import java.util.concurrent.ConcurrentHashMap

/**
 * Korean public holidays of any year: the fixed solar days, the lunar days through the Korean lunar
 * calendar (DangiCalendar; a leap month is never the holiday month) and the substitute days.
 * One-off days such as elections are not computed.
 */
object KoreanHolidayUtil {
    private val holidaysByYear = ConcurrentHashMap<Int, Map<LocalDate, String>>()

    fun isHoliday(date: LocalDate): Boolean = getHolidayName(date) != null

    fun getHolidayName(date: LocalDate): String? =
        holidaysByYear.getOrPut(date.year) { holidaysOf(date.year) }[date]

    private fun holidaysOf(year: Int): Map<LocalDate, String> {
        val seollal = lunarToSolar(year, 1, 1)
        val chuseok = lunarToSolar(year, 8, 15)
        val days = listOf(
            LocalDate.of(year, 1, 1) to "신정",
            seollal.minusDays(1) to "설날", seollal to "설날", seollal.plusDays(1) to "설날",
            LocalDate.of(year, 3, 1) to "삼일절",
            LocalDate.of(year, 5, 5) to "어린이날",
            lunarToSolar(year, 4, 8) to "부처님오신날",
            LocalDate.of(year, 6, 6) to "현충일",
            LocalDate.of(year, 8, 15) to "광복절",
            chuseok.minusDays(1) to "추석", chuseok to "추석", chuseok.plusDays(1) to "추석",
            LocalDate.of(year, 10, 3) to "개천절",
            LocalDate.of(year, 10, 9) to "한글날",
            LocalDate.of(year, 12, 25) to "기독탄신일"
        )
        val holidays = HashMap<LocalDate, String>()
        days.forEach { (date, name) -> holidays.putIfAbsent(date, name) }

        // Each overlap that the law covers in that year gives one substitute day, on the first
        // following day that is neither a weekend day nor a holiday.
        for ((date, name) in days.sortedBy { it.first }) {
            val weekend = date.dayOfWeek == DayOfWeek.SATURDAY || date.dayOfWeek == DayOfWeek.SUNDAY
            val onOtherHoliday = days.count { it.first == date } > 1
            val substituted = when (name) {
                "설날", "추석" -> year >= 2014 && (date.dayOfWeek == DayOfWeek.SUNDAY || onOtherHoliday)
                "어린이날" -> year >= 2014 && (weekend || onOtherHoliday)
                "삼일절", "광복절", "개천절", "한글날" -> year >= 2021 && weekend
                "부처님오신날", "기독탄신일" -> year >= 2023 && weekend
                else -> false
            }
            if (substituted) {
                var day = date.plusDays(1)
                while (day.dayOfWeek == DayOfWeek.SATURDAY || day.dayOfWeek == DayOfWeek.SUNDAY ||
                    holidays.containsKey(day)
                ) {
                    day = day.plusDays(1)
                }
                holidays[day] = "대체공휴일"
            }
        }
        return holidays
    }

    // The solar date of a lunar month and day (not a leap month) in the lunar year that begins in
    // the given solar year.
    private fun lunarToSolar(year: Int, month: Int, day: Int): LocalDate {
        val calendar = DangiCalendar()
        calendar.clear()
        calendar.set(Calendar.JULIAN_DAY, LocalDate.of(year, 6, 1).getLong(JulianFields.JULIAN_DAY).toInt())
        val lunarYear = calendar.get(Calendar.EXTENDED_YEAR)
        calendar.clear()
        calendar.set(Calendar.EXTENDED_YEAR, lunarYear)
        calendar.set(Calendar.MONTH, month - 1)
        calendar.set(Calendar.IS_LEAP_MONTH, 0)
        calendar.set(Calendar.DAY_OF_MONTH, day)
        return LocalDate.MIN.with(JulianFields.JULIAN_DAY, calendar.get(Calendar.JULIAN_DAY).toLong())
    }
}

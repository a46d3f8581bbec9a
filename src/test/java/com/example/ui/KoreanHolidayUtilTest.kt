package com.example.ui

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KoreanHolidayUtilTest {
    private fun name(text: String) = KoreanHolidayUtil.getHolidayName(LocalDate.parse(text))

    @Test
    fun lunarDaysFollowTheKoreanCalendar() {
        assertEquals(listOf("설날", "설날", "설날"), listOf("2026-02-16", "2026-02-17", "2026-02-18").map(::name))
        assertEquals(listOf("추석", "추석", "추석"), listOf("2026-09-24", "2026-09-25", "2026-09-26").map(::name))
        // The Chinese reckoning puts lunar 4/8 of 2023 on 5/26.
        assertEquals("부처님오신날", name("2023-05-27"))
        assertNull(name("2023-05-26"))
    }

    @Test
    fun substituteDaysFollowEachRuleFromItsStartYear() {
        assertEquals("대체공휴일", name("2024-02-12")) // 설날 on a Sunday
        assertNull(name("2013-02-12")) // the same before 2014
        assertEquals("대체공휴일", name("2017-10-06")) // 추석 on 개천절
        assertEquals("대체공휴일", name("2025-10-08")) // 추석 on a Sunday, after the other 추석 days
        assertEquals("대체공휴일", name("2018-05-07")) // 어린이날 on a Saturday
        assertEquals("대체공휴일", name("2025-05-06")) // 어린이날 on 부처님오신날
        assertEquals("대체공휴일", name("2026-03-02")) // 삼일절 on a Sunday
        assertNull(name("2020-03-02")) // the same before 2021
        assertEquals("대체공휴일", name("2026-08-17")) // 광복절 on a Saturday
        assertEquals("대체공휴일", name("2026-05-25")) // 부처님오신날 on a Sunday
        assertNull(name("2022-05-09")) // the same before 2023
        assertEquals("대체공휴일", name("2027-12-27")) // 기독탄신일 on a Saturday
    }

    @Test
    fun solarDaysAndOrdinaryDays() {
        assertEquals("한글날", name("2026-10-09"))
        assertTrue(KoreanHolidayUtil.isHoliday(LocalDate.of(2026, 6, 6)))
        assertNull(name("2026-12-18"))
        assertFalse(KoreanHolidayUtil.isHoliday(LocalDate.of(2026, 12, 18)))
    }
}

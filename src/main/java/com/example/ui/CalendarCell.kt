/*
 * Holds the data for one calendar grid cell, including days outside the shown month and optional
 * holiday details.
 */
package com.example.ui

import java.time.LocalDate

data class CalendarCell(
    val date: LocalDate,
    val dateStr: String,
    val dayOfMonth: Int,
    val isCurrentMonth: Boolean,
    val isSunday: Boolean,
    val isSaturday: Boolean,
    val isHoliday: Boolean = false,
    val holidayName: String? = null
)

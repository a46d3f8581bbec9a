/*
 * Keeps the state for a monthly work-record screen as MutableStateFlows: the shown year and month,
 * the calendar and tax period ranges held as ISO date strings, and the insurance and tax settings.
 * Only the wage-hiding flag is persisted, to shared preferences. Single saves, range-based bulk
 * writes with Saturday, Sunday and holiday filters, and JSON import all run as coroutines in
 * viewModelScope against the repository. Reads come back through allRecords, which is shared from
 * the repository's flow. The bulk and import methods validate their input synchronously and return
 * a Boolean before the launched database work has finished. The calendar helpers build
 * Sunday-to-Saturday grids of CalendarCell either for a month or for any date range.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.GongsuDatabase
import com.example.data.GongsuRecord
import com.example.data.GongsuRepository
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class GongsuViewModel(application: Application) : AndroidViewModel(application) {
    private val db = GongsuDatabase.getDatabase(application)
    internal val repository = GongsuRepository(db.gongsuDao())

    private val prefs = application.getSharedPreferences("gongsu_prefs", Context.MODE_PRIVATE)
    /**
     * Starts from the stored "hide_wage" preference, defaulting to false; toggleWageHidden is the
     * only method here that updates both the flow and the stored value together.
     */
    val isWageHidden = MutableStateFlow(prefs.getBoolean("hide_wage", false))

    /**
     * Read once when the ViewModel is built, so every default below stays on this date even if the
     * ViewModel outlives the day.
     */
    private val today = LocalDate.now()
    val currentYear = MutableStateFlow(today.year)
    val currentMonth = MutableStateFlow(today.monthValue) // 1-indexed month

    // Calendar custom period selection state
    val isCalendarCustomRangeMode = MutableStateFlow(false)
    /**
     * Defaults to the first and last day of the current month as yyyy-MM-dd strings; lengthOfMonth
     * counts leap days, so a February 2024 range ends on 2024-02-29. No method in this class
     * writes these two values.
     */
    val calendarStart = MutableStateFlow(LocalDate.of(today.year, today.monthValue, 1).format(DateTimeFormatter.ISO_LOCAL_DATE))
    val calendarEnd = MutableStateFlow(LocalDate.of(today.year, today.monthValue, 
        java.time.YearMonth.of(today.year, today.monthValue).lengthOfMonth()).format(DateTimeFormatter.ISO_LOCAL_DATE))

    // Reactive flow of all recorded items
    val allRecords: StateFlow<List<GongsuRecord>> = repository.allRecords.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    // Tax Period Settings
    val useTaxCustomPeriod = MutableStateFlow(false)
    /**
     * Uses the same month defaults as the calendar range, but changeMonth rewrites these to follow
     * the shown month whenever useTaxCustomPeriod is false.
     */
    val taxPeriodStart = MutableStateFlow(LocalDate.of(today.year, today.monthValue, 1).format(DateTimeFormatter.ISO_LOCAL_DATE))
    val taxPeriodEnd = MutableStateFlow(LocalDate.of(today.year, today.monthValue, 
        java.time.YearMonth.of(today.year, today.monthValue).lengthOfMonth()).format(DateTimeFormatter.ISO_LOCAL_DATE))

    // Social Insurance and Non-nundongjo Business Income Settings
    val insBaseType = MutableStateFlow(TaxBaseType.NONE)
    /**
     * These, along with tax33CustomBase, start at 0 and are only held here; no method in this
     * class reads them.
     */
    val insCustomBase = MutableStateFlow(0)
    val pensionEnabled = MutableStateFlow(true)
    val healthEnabled = MutableStateFlow(true)
    val careEnabled = MutableStateFlow(true)
    val employmentEnabled = MutableStateFlow(true)
    
    val tax33BaseType = MutableStateFlow(TaxBaseType.NONE)
    val tax33CustomBase = MutableStateFlow(0)

    /**
     * Updates the flow first so the UI reacts at once, then stores the new value; apply() writes
     * it to disk asynchronously.
     */
    fun toggleWageHidden() {
        val newVal = !isWageHidden.value
        isWageHidden.value = newVal
        prefs.edit().putBoolean("hide_wage", newVal).apply()
    }

    /**
     * Wraps across a year boundary by one month: from January with step -1, newMonth becomes 0,
     * which wraps to December of the previous year; from December with step +1, it becomes January
     * of the next year.
     */
    fun changeMonth(step: Int) {
        var newMonth = currentMonth.value + step
        var newYear = currentYear.value
        if (newMonth < 1) {
            newMonth = 12
            newYear -= 1
        } else if (newMonth > 12) {
            newMonth = 1
            newYear += 1
        }
        currentMonth.value = newMonth
        currentYear.value = newYear

        // Auto-update tax period
        if (!useTaxCustomPeriod.value) {
            // Unless a custom tax period is on, this snaps the period to the newly shown month.
            // For example, year 2023 and month 2 give 2023-02-01 through 2023-02-28.
            val lastDay = java.time.YearMonth.of(newYear, newMonth).lengthOfMonth()
            taxPeriodStart.value = LocalDate.of(newYear, newMonth, 1).format(DateTimeFormatter.ISO_LOCAL_DATE)
            taxPeriodEnd.value = LocalDate.of(newYear, newMonth, lastDay).format(DateTimeFormatter.ISO_LOCAL_DATE)
        }
    }

    /**
     * Returns before the insert runs. A blank memo is replaced by a fixed default label, and a
     * negative allowance is stored as 0.
     */
    fun saveRecord(date: String, gongsu: Double, wage: Int, memo: String, dailyAllowance: Int) {
        viewModelScope.launch {
            repository.insertRecord(
                GongsuRecord(
                    date = date,
                    gongsu = gongsu,
                    wage = wage,
                    memo = if (memo.isBlank()) "기록 없음" else memo,
                    dailyAllowance = dailyAllowance.coerceAtLeast(0)
                )
            )
        }
    }

    /**
     * Matches records by date string, so the value must use the same ISO format that the save
     * methods store.
     */
    fun deleteRecord(date: String) {
        viewModelScope.launch {
            repository.deleteRecordByDate(date)
        }
    }

    // Bulk register records between dates with active filters
    fun saveBulkRecords(
        startDate: String,
        endDate: String,
        gongsu: Double,
        wage: Int,
        dailyAllowance: Int,
        memo: String,
        excludeSat: Boolean,
        excludeSun: Boolean,
        excludeHol: Boolean
    ): Boolean {
        // Parse failures are caught and turned into false. A true result means only that the range
        // was valid; the launched coroutine's outcome is never reported back.
        return try {
            val start = LocalDate.parse(startDate)
            val end = LocalDate.parse(endDate)
            // A reversed range is rejected. An equal start and end is accepted and covers a single
            // day.
            if (start.isAfter(end)) return false

            viewModelScope.launch {
                var current = start
                val recordsToAdd = mutableListOf<GongsuRecord>()
                // The range is inclusive. For 2024-03-08 to 2024-03-10 with excludeSat and
                // excludeSun set and excludeHol off, only Friday 03-08 is written.
                while (!current.isAfter(end)) {
                    // Exclusions
                    val isSat = current.dayOfWeek == DayOfWeek.SATURDAY
                    val isSun = current.dayOfWeek == DayOfWeek.SUNDAY
                    val isHol = KoreanHolidayUtil.isHoliday(current)

                    // Each exclusion applies only when its flag is set. A Sunday that is also a
                    // holiday is skipped if either excludeSun or excludeHol is on.
                    val skip = (excludeSat && isSat) || (excludeSun && isSun) || (excludeHol && isHol)
                    if (!skip) {
                        val dateStr = current.format(DateTimeFormatter.ISO_LOCAL_DATE)
                        val dAllow = dailyAllowance.coerceAtLeast(0)
                        // With no gongsu and no allowance, the day is cleared instead of being
                        // written. These deletes run one by one inside the loop, while the records
                        // to write are collected and inserted in a single call after it.
                        if (gongsu <= 0.0 && dAllow <= 0) {
                            // Delete the record if everything is 0
                            repository.deleteRecordByDate(dateStr)
                        } else {
                            recordsToAdd.add(
                                GongsuRecord(
                                    date = dateStr,
                                    gongsu = gongsu,
                                    wage = wage,
                                    memo = if (memo.isBlank()) "일괄 입력" else memo,
                                    dailyAllowance = dAllow
                                )
                            )
                        }
                    }
                    current = current.plusDays(1)
                }
                // Skips the insert call when every day in the range was excluded or cleared.
                if (recordsToAdd.isNotEmpty()) {
                    repository.insertRecords(recordsToAdd)
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // Bulk delete records between dates
    fun deleteBulkRecords(
        startDate: String,
        endDate: String,
        excludeSat: Boolean,
        excludeSun: Boolean,
        excludeHol: Boolean
    ): Boolean {
        // Applies the same validation as saveBulkRecords, and true again means only that the range
        // parsed.
        return try {
            val start = LocalDate.parse(startDate)
            val end = LocalDate.parse(endDate)
            if (start.isAfter(end)) return false

            viewModelScope.launch {
                var current = start
                // Makes one repository delete per non-excluded day in the inclusive range, in date
                // order.
                while (!current.isAfter(end)) {
                    // Exclusions
                    val isSat = current.dayOfWeek == DayOfWeek.SATURDAY
                    val isSun = current.dayOfWeek == DayOfWeek.SUNDAY
                    val isHol = KoreanHolidayUtil.isHoliday(current)

                    val skip = (excludeSat && isSat) || (excludeSun && isSun) || (excludeHol && isHol)
                    if (!skip) {
                        val dateStr = current.format(DateTimeFormatter.ISO_LOCAL_DATE)
                        repository.deleteRecordByDate(dateStr)
                    }
                    current = current.plusDays(1)
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // Helper function to generate calendar days grid for the current month (starting on Sunday, ending on Saturday)
    fun generateCalendarCells(year: Int, month: Int): List<CalendarCell> {
        // LocalDate.of throws DateTimeException when month is outside 1..12, and nothing in this
        // method catches it.
        val firstDayOfMonth = LocalDate.of(year, month, 1)
        // SUNDAY = 0, MONDAY = 1, ..., SATURDAY = 6
        val firstDayOfWeekIndex = when (firstDayOfMonth.dayOfWeek) {
            DayOfWeek.SUNDAY -> 0
            DayOfWeek.MONDAY -> 1
            DayOfWeek.TUESDAY -> 2
            DayOfWeek.WEDNESDAY -> 3
            DayOfWeek.THURSDAY -> 4
            DayOfWeek.FRIDAY -> 5
            DayOfWeek.SATURDAY -> 6
        }

        // The Sunday-based index above equals the number of leading cells taken from the previous
        // month.
        val lengthOfMonth = java.time.YearMonth.of(year, month).lengthOfMonth()
        val cells = mutableListOf<CalendarCell>()

        // Days of previous month shown
        val prevMonthYm = if (month == 1) java.time.YearMonth.of(year - 1, 12) else java.time.YearMonth.of(year, month - 1)
        // The previous month rolls back to December of the prior year when month is 1.
        val prevLengthOfMonth = prevMonthYm.lengthOfMonth()

        // Fill previous days
        for (i in (firstDayOfWeekIndex - 1) downTo 0) {
            // Because i counts down, the leading days come out in ascending order. A month
            // starting on Wednesday (index 3) after a 30-day month gets 28, 29 and 30. Index 0
            // gives an empty range and no leading cells.
            val day = prevLengthOfMonth - i
            val date = LocalDate.of(prevMonthYm.year, prevMonthYm.monthValue, day)
            val holName = KoreanHolidayUtil.getHolidayName(date)
            val dateStr = date.format(DateTimeFormatter.ISO_LOCAL_DATE)
            cells.add(
                CalendarCell(
                    date = date,
                    dateStr = dateStr,
                    dayOfMonth = day,
                    isCurrentMonth = false,
                    isSunday = date.dayOfWeek == DayOfWeek.SUNDAY,
                    isSaturday = date.dayOfWeek == DayOfWeek.SATURDAY,
                    isHoliday = holName != null,
                    holidayName = holName
                )
            )
        }

        // Fill current month days
        for (day in 1..lengthOfMonth) {
            val date = LocalDate.of(year, month, day)
            val holName = KoreanHolidayUtil.getHolidayName(date)
            val dateStr = date.format(DateTimeFormatter.ISO_LOCAL_DATE)
            cells.add(
                CalendarCell(
                    date = date,
                    dateStr = dateStr,
                    dayOfMonth = day,
                    isCurrentMonth = true,
                    isSunday = date.dayOfWeek == DayOfWeek.SUNDAY,
                    isSaturday = date.dayOfWeek == DayOfWeek.SATURDAY,
                    isHoliday = holName != null,
                    holidayName = holName
                )
            )
        }

        // Fill next days to align to a multiple of 7
        val remainingCells = if (cells.size % 7 == 0) 0 else 7 - (cells.size % 7)
        // The padding pads the grid to whole weeks. A 31-day month starting on Wednesday has 3 +
        // 31 = 34 cells, and 34 % 7 = 6, so 1 cell from the next month is added, for 35. The total
        // is always a multiple of 7.
        val nextMonthYm = if (month == 12) java.time.YearMonth.of(year + 1, 1) else java.time.YearMonth.of(year, month + 1)
        for (day in 1..remainingCells) {
            val date = LocalDate.of(nextMonthYm.year, nextMonthYm.monthValue, day)
            val holName = KoreanHolidayUtil.getHolidayName(date)
            val dateStr = date.format(DateTimeFormatter.ISO_LOCAL_DATE)
            cells.add(
                CalendarCell(
                    date = date,
                    dateStr = dateStr,
                    dayOfMonth = day,
                    isCurrentMonth = false,
                    isSunday = date.dayOfWeek == DayOfWeek.SUNDAY,
                    isSaturday = date.dayOfWeek == DayOfWeek.SATURDAY,
                    isHoliday = holName != null,
                    holidayName = holName
                )
            )
        }

        // The cells run in date order: the previous month's tail, the whole month, then the next
        // month's head.
        return cells
    }

    // Helper to generate calendar cells for a custom selected range
    fun generateCalendarCellsForRange(startDateStr: String, endDateStr: String): List<CalendarCell> {
        // Unparseable strings fall back to today, so a pair of bad inputs yields a one-week grid
        // around today.
        val start = try { LocalDate.parse(startDateStr) } catch (e: Exception) { LocalDate.now() }
        val end = try { LocalDate.parse(endDateStr) } catch (e: Exception) { LocalDate.now() }

        val firstDayOfWeekIndex = when (start.dayOfWeek) {
            DayOfWeek.SUNDAY -> 0
            DayOfWeek.MONDAY -> 1
            DayOfWeek.TUESDAY -> 2
            DayOfWeek.WEDNESDAY -> 3
            DayOfWeek.THURSDAY -> 4
            DayOfWeek.FRIDAY -> 5
            DayOfWeek.SATURDAY -> 6
        }

        val cells = mutableListOf<CalendarCell>()

        // 앞쪽 공백 (이전 날짜로 채우기)
        var prevDate = start.minusDays(firstDayOfWeekIndex.toLong())
        // Pads back to the Sunday on or before start; a start on Sunday adds nothing here.
        while (prevDate.isBefore(start)) {
            val holName = KoreanHolidayUtil.getHolidayName(prevDate)
            val dateStr = prevDate.format(DateTimeFormatter.ISO_LOCAL_DATE)
            cells.add(
                CalendarCell(
                    date = prevDate,
                    dateStr = dateStr,
                    dayOfMonth = prevDate.dayOfMonth,
                    isCurrentMonth = false,
                    isSunday = prevDate.dayOfWeek == DayOfWeek.SUNDAY,
                    isSaturday = prevDate.dayOfWeek == DayOfWeek.SATURDAY,
                    isHoliday = holName != null,
                    holidayName = holName
                )
            )
            prevDate = prevDate.plusDays(1)
        }

        // 선택된 달력 범위 날짜 채우기
        var curDate = start
        // The loop is inclusive of end. When end is before start, no in-range cells are added.
        while (!curDate.isAfter(end)) {
            val holName = KoreanHolidayUtil.getHolidayName(curDate)
            val dateStr = curDate.format(DateTimeFormatter.ISO_LOCAL_DATE)
            cells.add(
                CalendarCell(
                    date = curDate,
                    dateStr = dateStr,
                    dayOfMonth = curDate.dayOfMonth,
                    isCurrentMonth = true,
                    isSunday = curDate.dayOfWeek == DayOfWeek.SUNDAY,
                    isSaturday = curDate.dayOfWeek == DayOfWeek.SATURDAY,
                    isHoliday = holName != null,
                    holidayName = holName
                )
            )
            curDate = curDate.plusDays(1)
        }

        // 뒷쪽 공백 (다음 날짜로 채우기)
        val lastDayOfWeekIndex = when (end.dayOfWeek) {
            DayOfWeek.SUNDAY -> 0
            DayOfWeek.MONDAY -> 1
            DayOfWeek.TUESDAY -> 2
            DayOfWeek.WEDNESDAY -> 3
            DayOfWeek.THURSDAY -> 4
            DayOfWeek.FRIDAY -> 5
            DayOfWeek.SATURDAY -> 6
        }
        // Counts the days needed to reach Saturday. An end on Saturday gives 0, which makes 1..0
        // an empty loop.
        val remaining = 6 - lastDayOfWeekIndex
        for (i in 1..remaining) {
            val nextDate = end.plusDays(i.toLong())
            val holName = KoreanHolidayUtil.getHolidayName(nextDate)
            val dateStr = nextDate.format(DateTimeFormatter.ISO_LOCAL_DATE)
            cells.add(
                CalendarCell(
                    date = nextDate,
                    dateStr = dateStr,
                    dayOfMonth = nextDate.dayOfMonth,
                    isCurrentMonth = false,
                    isSunday = nextDate.dayOfWeek == DayOfWeek.SUNDAY,
                    isSaturday = nextDate.dayOfWeek == DayOfWeek.SATURDAY,
                    isHoliday = holName != null,
                    holidayName = holName
                )
            )
        }

        return cells
    }

    // --- Backup and Restore via local JSON ---

    fun exportBackupData(): String {
        // Reads the StateFlow's current value, which stays at the empty initialValue until the
        // repository flow has emitted while collected.
        val recordsList = allRecords.value
        val jsonArray = JSONArray()
        for (record in recordsList) {
            val obj = JSONObject().apply {
                put("date", record.date)
                put("gongsu", record.gongsu)
                put("wage", record.wage)
                put("memo", record.memo)
                put("dailyAllowance", record.dailyAllowance)
            }
            jsonArray.put(obj)
        }
        // Produces a JSON array of objects with the same five keys that importBackupData reads
        // back.
        return jsonArray.toString()
    }

    fun importBackupData(jsonStr: String, clearExisting: Boolean): Boolean {
        return try {
            val recordsList = mutableListOf<GongsuRecord>()
            // Malformed text or a non-object element throws a JSONException, which is caught below
            // and returns false.
            val jsonArray = JSONArray(jsonStr)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // optString gives an empty string for a missing key, so entries without a date are
                // skipped. The other fields fall back to the defaults shown: gongsu 1.0, wage
                // 150_000, and allowance 0.
                val date = obj.optString("date")
                if (date.isNullOrBlank()) continue
                recordsList.add(
                    GongsuRecord(
                        date = date,
                        gongsu = obj.optDouble("gongsu", 1.0),
                        wage = obj.optInt("wage", 150_000),
                        memo = obj.optString("memo", "기록 없음"),
                        dailyAllowance = obj.optInt("dailyAllowance", 0)
                    )
                )
            }
            // When no entry is usable, this returns false before any database call, so
            // clearExisting cannot wipe records on an empty import.
            if (recordsList.isEmpty()) return false

            viewModelScope.launch {
                // Clearing and inserting share one coroutine, so the clear finishes before the
                // insert starts.
                if (clearExisting) {
                    repository.clearAllRecords()
                }
                repository.insertRecords(recordsList)
            }
            // A true result means the whole array was parsed; the database write is still pending
            // when this returns.
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}

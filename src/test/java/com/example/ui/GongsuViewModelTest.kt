/*
 * Tests the calendar, bulk editing and backup import of GongsuViewModel under Robolectric. Each
 * test resets app state, builds a fresh view model, seeds days through its repository, then uses
 * awaitRecords to wait for the record map to reach the expected state before asserting on it.
 */
package com.example.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.awaitRecords
import com.example.data.GongsuRecord
import com.example.resetAppState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GongsuViewModelTest {
    private lateinit var viewModel: GongsuViewModel

    @Before
    fun setUp() {
        resetAppState()
        viewModel = GongsuViewModel(ApplicationProvider.getApplicationContext<Application>())
    }

    /**
     * Seeds one record per date with gongsu 1.0, 150000, memo "기존" and allowance 0, blocking until
     * the insert returns.
     */
    private fun store(vararg dates: String) = runBlocking {
        viewModel.repository.insertRecords(dates.map { GongsuRecord(it, 1.0, 150_000, "기존", 0) })
    }

    @Test
    fun monthCellsFlagAndNameLunarAndSubstituteHolidays() {
        // February 2024 starts on a Thursday, so the grid opens on Sunday 2024-01-28: 4 January
        // days plus 29 February days make 33, padded to 35.
        val cells = viewModel.generateCalendarCells(2024, 2).associateBy { it.dateStr }

        assertEquals(35, cells.size)
        // 설날 covers the 9th to the 11th and the 11th is a Sunday, so Monday the 12th is the
        // substitute day and the 13th stays ordinary.
        assertEquals(listOf("설날", "설날", "설날", "대체공휴일"),
            listOf("2024-02-09", "2024-02-10", "2024-02-11", "2024-02-12").map { cells.getValue(it).holidayName })
        assertEquals(true, cells.getValue("2024-02-12").isHoliday)
        assertEquals(false, cells.getValue("2024-02-13").isHoliday)
        assertEquals(false, cells.getValue("2024-01-28").isCurrentMonth)
    }

    @Test
    fun bulkRules() {
        store("2026-09-21", "2026-09-22")
        // Zero gongsu with zero allowance deletes the days instead of storing them.
        assertEquals(true, viewModel.saveBulkRecords("2026-09-21", "2026-09-22", 0.0, 150_000, 0, "", false, false, false))
        viewModel.awaitRecords { it.isEmpty() }

        // A blank memo is stored as "일괄 입력" and the negative allowance is stored as 0.
        assertEquals(true, viewModel.saveBulkRecords("2026-09-21", "2026-09-21", 1.0, 150_000, -500, " ", false, false, false))
        val saved = viewModel.awaitRecords { it.isNotEmpty() }.getValue("2026-09-21")
        assertEquals("일괄 입력", saved.memo)
        assertEquals(0, saved.dailyAllowance)

        // A reversed range or a date without zero padding is rejected, and so are such deletes,
        // leaving the stored day untouched.
        assertFalse(viewModel.saveBulkRecords("2026-09-30", "2026-09-01", 1.0, 150_000, 0, "", false, false, false))
        assertFalse(viewModel.saveBulkRecords("2026-9-1", "2026-09-30", 1.0, 150_000, 0, "", false, false, false))
        assertFalse(viewModel.deleteBulkRecords("2026-09-30", "2026-09-01", false, false, false))
        assertFalse(viewModel.deleteBulkRecords("어제", "2026-09-30", false, false, false))
        assertEquals(setOf("2026-09-21"), viewModel.awaitRecords { true }.keys)
    }

    @Test
    fun backupRules() {
        store("2026-01-05")
        // Merging keeps other days; missing fields take the defaults.
        assertEquals(true, viewModel.importBackupData("""[{"date":"2026-01-06"}]""", false))
        val merged = viewModel.awaitRecords { it.size == 2 }
        assertEquals(GongsuRecord("2026-01-06", 1.0, 150_000, "기록 없음", 0), merged["2026-01-06"])

        // With true the import replaces every stored day, so only 2026-01-07 remains.
        assertEquals(true, viewModel.importBackupData("""[{"date":"2026-01-07","gongsu":2.0}]""", true))
        viewModel.awaitRecords { it.keys == setOf("2026-01-07") }

        // Invalid JSON or an entry without a date returns false and keeps the current days.
        assertFalse(viewModel.importBackupData("not json", true))
        assertFalse(viewModel.importBackupData("""[{"gongsu":1.5}]""", true))
        assertEquals(setOf("2026-01-07"), viewModel.awaitRecords { true }.keys)
    }
}

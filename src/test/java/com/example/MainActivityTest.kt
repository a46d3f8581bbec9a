/*
 * Robolectric UI tests that launch MainActivity and drive the calendar through Compose semantics
 * and the activity's GongsuViewModel. Each test starts from resetAppState and closes every
 * scenario it launched. Days are found by their date test tag, and waits cover the gap before
 * stored records reach the screen. The tests cover holiday names, the day dialog, month and range
 * navigation, hidden wages, bulk entry, backups through answered pickers, and image export into a
 * fake media store.
 */
package com.example

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.ui.GongsuViewModel
import com.example.ui.KoreanHolidayUtil
import com.example.ui.exportCalendarImage
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Captured once per test instance; the tests use day 3, 4, 10 and 15, which exist in every
     * month.
     */
    private val today = LocalDate.now()
    private lateinit var viewModel: GongsuViewModel
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() = scenarios.forEach { it.close() }

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario ->
        scenarios += scenario
        // Keeps the ViewModel held for the launched activity, so tests can set and read the same
        // state the screen shows.
        scenario.onActivity { viewModel = ViewModelProvider(it)[GongsuViewModel::class.java] }
    }

    private fun cell(date: Any) = compose.onNodeWithTag(date.toString())

    /**
     * Limits the match to nodes inside a dialog, since texts such as "시작일" or "삭제" can also appear
     * on the screen behind it.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * Polls for up to five seconds until the cell's text is present (shows = true) or absent
     * (shows = false), because saves reach the screen only after the database answers.
     */
    private fun awaitCell(date: Any, shows: Boolean, text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasTestTag(date.toString()) and hasText(text))
            .fetchSemanticsNodes().isNotEmpty() == shows
    }

    @Test
    fun startsOnTheCurrentMonthWithItsHolidaysNamed() {
        launch()
        compose.onNodeWithText("${today.year}년 ${today.monthValue}월").assertExists()
        val month = YearMonth.from(today)
        for (day in 1..month.lengthOfMonth()) {
            // Every holiday of the current month must show its name inside that day's cell.
            KoreanHolidayUtil.getHolidayName(month.atDay(day))?.let { cell(month.atDay(day)).assert(hasText(it)) }
        }
        cell(today).assert(hasText("${today.dayOfMonth}"))
    }

    @Test
    fun daySavedThroughTheDialogShowsSurvivesANewActivityAndIsDeleted() {
        val date = today.withDayOfMonth(15)
        val first = launch()
        cell(date).performScrollTo().performClick()
        // "15만" is not a whole number, so saving must be refused with the 일당 error.
        inDialog("일당").performTextReplacement("15만")
        inDialog("저장").performClick()
        inDialog("일당 값이 올바르지 않습니다").assertExists()
        inDialog("일당").performTextReplacement("180000")
        inDialog("공수").performTextReplacement("1.5")
        inDialog("저장").performClick()
        awaitCell(date, true, "1.5공수")
        cell(date).assert(hasText("180,000"))
        // Closing the first activity and launching a new one checks that the record comes back
        // from storage.
        first.close()

        launch()
        awaitCell(date, true, "1.5공수")
        cell(date).performScrollTo().performClick()
        inDialog("삭제").performClick()
        awaitCell(date, false, "1.5공수")
    }

    @Test
    fun monthNavigationWrapsTheYearAndACustomRangeShowsJustItsDays() {
        launch()
        // Steps forward to next January; from April, for example, that is 13 − 4 = 9 clicks.
        repeat(13 - today.monthValue) { compose.onNodeWithText("다음 ▶").performClick() }
        compose.onNodeWithText("${today.year + 1}년 1월").assertExists()
        cell("${today.year + 1}-01-01").assert(hasText("신정"))
        // Changing the month is also expected to move the tax period to that whole month.
        assertEquals("${today.year + 1}-01-01", viewModel.taxPeriodStart.value)
        assertEquals("${today.year + 1}-01-31", viewModel.taxPeriodEnd.value)
        compose.onNodeWithText("◀ 이전").performClick()
        compose.onNodeWithText("${today.year}년 12월").assertExists()

        // The first toggleable node is the range switch, which comes before the checkboxes in the
        // layout.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.onNodeWithText("종료일").performTextReplacement("2025-10-09")
        compose.onNodeWithText("시작일").performTextReplacement("2025-10-01")
        cell("2025-10-06").assert(hasText("추석"))
        cell("2025-10-09").assert(hasText("한글날"))
        // The range is padded to whole weeks: 2025-10-01 is a Wednesday, so the grid starts on
        // Sunday 09-28, and 10-09 is a Thursday, so it ends on Saturday 10-11.
        cell("2025-09-28").assertExists()
        cell("2025-10-11").assertExists()
        cell("2025-09-27").assertDoesNotExist()
        cell("2025-10-12").assertDoesNotExist()
    }

    @Test
    fun hiddenWagesStayHiddenAfterARestart() {
        val date = today.withDayOfMonth(10)
        val first = launch()
        // The record is saved directly through the ViewModel, skipping the dialog.
        viewModel.saveRecord(date.toString(), 1.0, 123_456, "", 0)
        awaitCell(date, true, "123,456")
        compose.onNodeWithText("임금 숨기기").performClick()
        awaitCell(date, false, "123,456")
        first.close()

        launch()
        awaitCell(date, true, "1.0공수")
        cell(date).assert(hasText("123,456").not())
        compose.onNodeWithText("임금 보이기").assertExists()
    }

    @Test
    fun bulkRegisterSkipsWeekendAndHolidaysThenDeletesPartOfTheRange() {
        launch()
        viewModel.calendarEnd.value = "2026-10-03"
        viewModel.calendarStart.value = "2026-09-20"
        // Range mode makes the grid cover September 20 to October 3, so the week at the end of the
        // bulk range can be checked.
        viewModel.isCalendarCustomRangeMode.value = true
        compose.onNodeWithText("일괄 입력/삭제").performClick()
        inDialog("시작일").performTextReplacement("2026-09-22")
        // "2026-09-3" is not in yyyy-MM-dd form, so registering must fail with the date error.
        inDialog("종료일").performTextReplacement("2026-09-3")
        inDialog("공수").performTextReplacement("1.5")
        // Ticks the three exclusion checkboxes in order: Saturday, Sunday and holiday.
        repeat(3) { compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[it].performScrollTo().performClick() }
        inDialog("등록").performClick()
        inDialog("날짜를 확인하세요 (yyyy-MM-dd, 시작일 ≤ 종료일)").assertExists()
        inDialog("종료일").performTextReplacement("2026-09-30")
        inDialog("등록").performClick()
        awaitCell("2026-09-30", true, "1.5공수")
        // 9/24 to 9/26 are 추석 (9/26 a Saturday), 9/27 a Sunday.
        for (day in 22..30) cell("2026-09-$day").assert(if (day in 24..27) hasText("1.5공수").not() else hasText("1.5공수"))

        compose.onNodeWithText("일괄 입력/삭제").performClick()
        inDialog("시작일").performTextReplacement("2026-09-28")
        inDialog("종료일").performTextReplacement("2026-09-29")
        // Deleting 28 and 29 must leave 30 untouched.
        inDialog("삭제").performClick()
        awaitCell("2026-09-29", false, "1.5공수")
        cell("2026-09-28").assert(hasText("1.5공수").not())
        cell("2026-09-30").assert(hasText("1.5공수"))
    }

    /**
     * Answers the latest activity started for a result with RESULT_OK and the given uri, which
     * runs the matching launcher callback.
     */
    private fun answerPicker(scenario: ActivityScenario<MainActivity>, uri: Uri) = scenario.onActivity {
        val request = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun backupSavedThroughThePickerRestoresTheDays() {
        val scenario = launch()
        val days = listOf(today.withDayOfMonth(3), today.withDayOfMonth(4))
        days.forEach { viewModel.saveRecord(it.toString(), 1.0, 150_000, "", 0) }
        days.forEach { awaitCell(it, true, "1.0공수") }
        val file = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "gongsu_backup.json")
        compose.onNodeWithText("백업 저장").performClick()
        answerPicker(scenario, Uri.fromFile(file))
        // Clears the stored records behind the screen's back, so the restore has something to
        // bring back.
        runBlocking { viewModel.repository.clearAllRecords() }
        days.forEach { awaitCell(it, false, "1.0공수") }

        compose.onNodeWithText("백업 복원").performClick()
        answerPicker(scenario, Uri.fromFile(file))
        days.forEach { awaitCell(it, true, "1.0공수") }
        assertEquals("복원했습니다", ShadowToast.getTextOfLatestToast())
    }

    // Stands in for the phone's media store: keeps each inserted picture as a file, or refuses.
    class PictureStore : ContentProvider() {
        var refuse = false
        val saved = mutableListOf<Uri>()
        override fun insert(uri: Uri, values: ContentValues?): Uri? =
            if (refuse) null else Uri.withAppendedPath(uri, "${saved.size + 1}").also { saved += it }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, "picture-${uri.lastPathSegment}"), ParcelFileDescriptor.parseMode(mode))
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun calendarImageIsSavedAsAPngOfTheDrawnSize() {
        // Registered under the media store authority, so the export's insert into
        // EXTERNAL_CONTENT_URI reaches this provider.
        val store = Robolectric.setupContentProvider(PictureStore::class.java, MediaStore.AUTHORITY)
        val scenario = launch()
        compose.onNodeWithText("이미지 저장").performScrollTo().performClick()
        assertEquals("사진 앱의 Pictures/GongsuCalendar 폴더에 저장했습니다", ShadowToast.getTextOfLatestToast())
        val cells = viewModel.generateCalendarCells(today.year, today.monthValue)
        scenario.onActivity {
            val bitmap = it.contentResolver.openInputStream(store.saved.single())!!.use(BitmapFactory::decodeStream)
            // 1050 is seven cells of 150 pixels.
            assertEquals(1050, bitmap.width)
            // Height is rows × 120, and this form holds when the cell count is a multiple of
            // seven.
            assertEquals(cells.size / 7 * 120, bitmap.height)

            // With inserts refused, insert returns null and the export must fail with a message.
            store.refuse = true
            val result = exportCalendarImage(it, cells, emptyMap())
            assertFalse(result.success)
            assertTrue(result.message.isNotBlank())
        }
    }
}

/*
 * Shows a month, or a typed date range, as a seven-column grid of day cells coloured by weekday
 * and holiday, with each day's gongsu and, unless hidden, its wage. The screen reads its state
 * from GongsuViewModel flows and sends edits back through it. Tapping a cell opens a dialog for
 * one day, and a second dialog writes or deletes records over a date range. Backups are written
 * and read through system document pickers. The same cells can be drawn to a PNG in the media
 * store.
 */
package com.example.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.GongsuRecord
import java.time.YearMonth

private val weekdays = listOf("일", "월", "화", "수", "목", "금", "토")
private val fieldLabels = listOf("공수", "일당", "수당", "메모")
private val holidayRed = Color(0xFFD32F2F)
private val saturdayBlue = Color(0xFF1565C0)

// Days outside the shown month or range are dimmed.
private fun dayColor(cell: CalendarCell): Color = when {
    // A Sunday or holiday takes red before Saturday is checked, so a holiday that falls on a
    // Saturday is drawn red, not blue.
    cell.isSunday || cell.isHoliday -> holidayRed
    cell.isSaturday -> saturdayBlue
    else -> Color.Black
}.copy(alpha = if (cell.isCurrentMonth) 1f else 0.35f)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CalendarScreen(viewModel: GongsuViewModel) {
    val context = LocalContext.current
    val year by viewModel.currentYear.collectAsState()
    val month by viewModel.currentMonth.collectAsState()
    val customRange by viewModel.isCalendarCustomRangeMode.collectAsState()
    val calendarStart by viewModel.calendarStart.collectAsState()
    val calendarEnd by viewModel.calendarEnd.collectAsState()
    val wageHidden by viewModel.isWageHidden.collectAsState()
    // Records are keyed by their date string so that each cell can look up its own record by
    // dateStr; if two records share a date, associateBy keeps the last one.
    val records = viewModel.allRecords.collectAsState().value.associateBy { it.date }
    // The cells are rebuilt on every recomposition, so in range mode each edit of the start or end
    // field shows at once.
    val cells = if (customRange) viewModel.generateCalendarCellsForRange(calendarStart, calendarEnd)
        else viewModel.generateCalendarCells(year, month)
    // A non-null value is the date whose day dialog is open; setting it back to null closes the
    // dialog.
    var selectedDate by remember { mutableStateOf<String?>(null) }
    var bulkOpen by remember { mutableStateOf(false) }
    // The restore callback reads this flag when the picked file comes back, so the checkbox state
    // at that moment decides whether importBackupData replaces the existing records.
    var replaceOnRestore by remember { mutableStateOf(false) }

    val saveBackup = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) {
            // The exported backup text is written as UTF-8 bytes into the document the user
            // created.
            context.contentResolver.openOutputStream(uri)?.use { it.write(viewModel.exportBackupData().toByteArray()) }
            Toast.makeText(context, "백업을 저장했습니다", Toast.LENGTH_SHORT).show()
        }
    }
    val restoreBackup = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // If the stream cannot be opened, the text is empty, and the result of
            // importBackupData picks the toast shown.
            val json = context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }.orEmpty()
            val restored = viewModel.importBackupData(json, replaceOnRestore)
            Toast.makeText(context, if (restored) "복원했습니다" else "복원할 기록이 없는 파일입니다", Toast.LENGTH_SHORT).show()
        }
    }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { viewModel.changeMonth(-1) }) { Text("◀ 이전") }
            Text("${year}년 ${month}월", style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = { viewModel.changeMonth(1) }) { Text("다음 ▶") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("기간 지정")
            // The switch writes straight into the ViewModel flow, which in turn picks the cell
            // source used above.
            Switch(checked = customRange, onCheckedChange = { viewModel.isCalendarCustomRangeMode.value = it })
        }
        if (customRange) {
            Row {
                // The fields are bound directly to the ViewModel's start and end text, so unparsed
                // input is stored as typed.
                OutlinedTextField(calendarStart, { viewModel.calendarStart.value = it }, Modifier.weight(1f),
                    label = { Text("시작일") }, singleLine = true)
                OutlinedTextField(calendarEnd, { viewModel.calendarEnd.value = it }, Modifier.weight(1f),
                    label = { Text("종료일") }, singleLine = true)
            }
        }
        FlowRow {
            TextButton(onClick = { viewModel.toggleWageHidden() }) { Text(if (wageHidden) "임금 보이기" else "임금 숨기기") }
            TextButton(onClick = { bulkOpen = true }) { Text("일괄 입력/삭제") }
            TextButton(onClick = { saveBackup.launch("gongsu_backup.json") }) { Text("백업 저장") }
            TextButton(onClick = { restoreBackup.launch(arrayOf("application/json")) }) { Text("백업 복원") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(replaceOnRestore, { replaceOnRestore = it })
                Text("복원 시 기존 기록 지우기")
            }
            // The image is drawn and saved on the click itself, and the toast shows whatever
            // message the export result carries.
            TextButton(onClick = {
                Toast.makeText(context, exportCalendarImage(context, cells, records).message, Toast.LENGTH_LONG).show()
            }) { Text("이미지 저장") }
        }
        Row {
            // Header index 0 is Sunday (red) and index 6 is Saturday (blue), matching the colours
            // dayColor gives the cells.
            weekdays.forEachIndexed { i, day ->
                Text(day, Modifier.weight(1f), textAlign = TextAlign.Center,
                    color = if (i == 0) holidayRed else if (i == 6) saturdayBlue else Color.Black)
            }
        }
        // Each chunk of seven cells becomes one row.
        cells.chunked(7).forEach { week ->
            Row {
                week.forEach { cell ->
                    val record = records[cell.dateStr]
                    // Each cell carries its date as a test tag, which the UI tests use to find it.
                    Column(
                        Modifier.weight(1f).height(72.dp).border(0.5.dp, Color.LightGray)
                            .clickable { selectedDate = cell.dateStr }.testTag(cell.dateStr).padding(2.dp)
                    ) {
                        Text("${cell.dayOfMonth}", color = dayColor(cell), fontSize = 13.sp)
                        cell.holidayName?.let { Text(it, color = dayColor(cell), fontSize = 9.sp, lineHeight = 10.sp) }
                        if (record != null) {
                            Text("${record.gongsu}공수", fontSize = 10.sp, lineHeight = 11.sp)
                            // "%,d" groups thousands in the default locale, e.g. 180000 becomes
                            // "180,000".
                            if (!wageHidden) Text("%,d".format(record.wage), fontSize = 9.sp, lineHeight = 10.sp)
                        }
                    }
                }
                // A short last week is padded with empty weighted columns so its cells keep the
                // same width; for example, 30 cells give four full rows and a fifth with 2 cells
                // and 5 spacers.
                repeat(7 - week.size) { Column(Modifier.weight(1f)) {} }
            }
        }
    }

    // The dialog leaves composition when selectedDate is cleared, so each opening starts from that
    // day's current record.
    selectedDate?.let { date -> DayRecordDialog(viewModel, date, records[date]) { selectedDate = null } }
    if (bulkOpen) {
        // The bulk dialog's default range is the month in the header, even while range mode is on.
        BulkDialog(viewModel, YearMonth.of(year, month)) { bulkOpen = false }
    }
}

/**
 * Expects at least four values in the order 공수, 일당, 수당, 메모, and writes each edit back into the
 * same list index.
 */
@Composable
private fun RecordFields(values: MutableList<String>) {
    fieldLabels.forEachIndexed { i, label ->
        OutlinedTextField(values[i], { values[i] = it }, label = { Text(label) }, singleLine = true)
    }
}

// The label of the first number field that does not parse, or null when all of them do.
private fun wrongNumberField(values: List<String>): String? = when {
    // 공수 may be a decimal, while 일당 and 수당 must be whole numbers; for example, "15만" fails
    // toIntOrNull and yields "일당". Blank text fails too, and the memo is never checked.
    values[0].trim().toDoubleOrNull() == null -> fieldLabels[0]
    values[1].trim().toIntOrNull() == null -> fieldLabels[1]
    values[2].trim().toIntOrNull() == null -> fieldLabels[2]
    else -> null
}

@Composable
private fun DayRecordDialog(viewModel: GongsuViewModel, date: String, record: GongsuRecord?, onClose: () -> Unit) {
    // The fields are seeded once from the day's record; without a record they start at 1.0,
    // 150000, 0 and an empty memo.
    val values = remember {
        mutableStateListOf(
            (record?.gongsu ?: 1.0).toString(), (record?.wage ?: 150_000).toString(),
            (record?.dailyAllowance ?: 0).toString(), record?.memo ?: ""
        )
    }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(date) },
        text = {
            Column {
                RecordFields(values)
                // The error stays shown until the next save attempt sets it again.
                error?.let { Text(it, color = holidayRed) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val wrong = wrongNumberField(values)
                if (wrong != null) {
                    error = "$wrong 값이 올바르지 않습니다"
                } else {
                    // saveRecord takes the memo (index 3) before the allowance (index 2). The
                    // numbers are trimmed and the memo is passed as typed.
                    viewModel.saveRecord(date, values[0].trim().toDouble(), values[1].trim().toInt(), values[3], values[2].trim().toInt())
                    onClose()
                }
            }) { Text("저장") }
        },
        dismissButton = {
            Row {
                // Delete is called for the date even when the day has no record, and the dialog
                // closes right away.
                TextButton(onClick = { viewModel.deleteRecord(date); onClose() }) { Text("삭제") }
                TextButton(onClick = onClose) { Text("취소") }
            }
        }
    )
}

@Composable
private fun BulkDialog(viewModel: GongsuViewModel, shownMonth: YearMonth, onClose: () -> Unit) {
    // Both dates default to the first and last day of the shown month in yyyy-MM-dd form, which is
    // what LocalDate.toString gives.
    var start by remember { mutableStateOf(shownMonth.atDay(1).toString()) }
    var end by remember { mutableStateOf(shownMonth.atEndOfMonth().toString()) }
    val values = remember { mutableStateListOf("1.0", "150000", "0", "") }
    // The flags are, in order, exclude Saturday, Sunday and holiday, matching the checkbox labels
    // and the argument order of saveBulkRecords and deleteBulkRecords.
    val excluded = remember { mutableStateListOf(false, false, false) }
    var error by remember { mutableStateOf<String?>(null) }
    val datesWrong = "날짜를 확인하세요 (yyyy-MM-dd, 시작일 ≤ 종료일)"
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("일괄 입력/삭제") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(start, { start = it }, label = { Text("시작일") }, singleLine = true)
                OutlinedTextField(end, { end = it }, label = { Text("종료일") }, singleLine = true)
                RecordFields(values)
                listOf("토요일 제외", "일요일 제외", "공휴일 제외").forEachIndexed { i, label ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(excluded[i], { excluded[i] = it })
                        Text(label)
                    }
                }
                error?.let { Text(it, color = holidayRed) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val wrong = wrongNumberField(values)
                when {
                    wrong != null -> error = "$wrong 값이 올바르지 않습니다"
                    // Once the numbers parse, a false result from saveBulkRecords is reported as a
                    // date error.
                    viewModel.saveBulkRecords(start, end, values[0].trim().toDouble(), values[1].trim().toInt(),
                        values[2].trim().toInt(), values[3], excluded[0], excluded[1], excluded[2]) -> onClose()
                    else -> error = datesWrong
                }
            }) { Text("등록") }
        },
        dismissButton = {
            Row {
                // Bulk delete uses only the dates and exclusion flags and ignores the number
                // fields, so bad numbers do not block it.
                TextButton(onClick = {
                    if (viewModel.deleteBulkRecords(start, end, excluded[0], excluded[1], excluded[2])) onClose()
                    else error = datesWrong
                }) { Text("삭제") }
                TextButton(onClick = onClose) { Text("취소") }
            }
        }
    )
}

/**
 * Draws the given cells, each with its day number, holiday name and that day's gongsu, and writes
 * the picture as a PNG to the phone's Pictures/GongsuCalendar folder.
 */
fun exportCalendarImage(context: Context, cells: List<CalendarCell>, records: Map<String, GongsuRecord>): CalendarImageExportResult {
    // Cell sizes are in bitmap pixels, so the image is always 7 × 150 = 1050 pixels wide.
    val cellWidth = 150f
    val cellHeight = 120f
    // Rounds up to whole weeks: 35 cells give 5 rows (600 px high), and 36 give 6.
    val rows = (cells.size + 6) / 7
    val bitmap = Bitmap.createBitmap((7 * cellWidth).toInt(), (rows * cellHeight).toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(android.graphics.Color.WHITE)
    val line = Paint().apply { style = Paint.Style.STROKE; color = android.graphics.Color.LTGRAY }
    val text = Paint(Paint.ANTI_ALIAS_FLAG)
    cells.forEachIndexed { i, cell ->
        val left = i % 7 * cellWidth
        val top = i / 7 * cellHeight
        canvas.drawRect(left, top, left + cellWidth, top + cellHeight, line)
        // The colour comes from dayColor, so days outside the month are drawn at 0.35 alpha, as on
        // screen. It is set again for every cell, which undoes the black used for the previous
        // cell's gongsu.
        text.color = dayColor(cell).toArgb()
        text.textSize = 30f
        canvas.drawText("${cell.dayOfMonth}", left + 8, top + 34, text)
        text.textSize = 20f
        cell.holidayName?.let { canvas.drawText(it, left + 8, top + 62, text) }
        records[cell.dateStr]?.let {
            text.color = android.graphics.Color.BLACK
            canvas.drawText("${it.gongsu}공수", left + 8, top + 100, text)
        }
    }
    val values = ContentValues().apply {
        // The millisecond timestamp gives each export its own file name.
        put(MediaStore.Images.Media.DISPLAY_NAME, "gongsu_calendar_${System.currentTimeMillis()}.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/GongsuCalendar")
    }
    return try {
        // A null insert ends the function here with a failure result, before anything is written.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return CalendarImageExportResult(false, "이미지 파일을 만들 수 없습니다")
        context.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        CalendarImageExportResult(true, "사진 앱의 Pictures/GongsuCalendar 폴더에 저장했습니다", uri)
    } catch (e: Exception) {
        CalendarImageExportResult(false, "이미지 저장 실패: ${e.message}")
    }
}

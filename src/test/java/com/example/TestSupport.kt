package com.example

import android.os.Looper
import com.example.data.GongsuDatabase
import com.example.data.GongsuRecord
import com.example.ui.GongsuViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

// Robolectric reuses its sandbox between tests while each test gets fresh app files, so the shared
// database instance is closed and dropped before each test.
fun resetDatabase() {
    val field = GongsuDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as GongsuDatabase?)?.close()
    field.set(null, null)
}

// The ViewModel's jobs resume on the main looper while Room works on its own threads: idle the
// looper until the stored records pass the check.
fun GongsuViewModel.awaitRecords(check: (Map<String, GongsuRecord>) -> Boolean): Map<String, GongsuRecord> {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        val records = runBlocking { repository.allRecords.first() }.associateBy { it.date }
        if (check(records)) return records
        Thread.sleep(10)
    }
    throw AssertionError("the stored records never passed the check")
}

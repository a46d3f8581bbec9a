package com.example

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.example.data.GongsuDatabase
import com.example.data.GongsuRecord
import com.example.ui.GongsuViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

// Robolectric reuses its sandbox between tests while each test gets a fresh Application and app
// files, so the statics that hold on to an earlier Application (the shared database, the ViewModel
// factory) are dropped before each test.
fun resetAppState() {
    val database = GongsuDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (database.get(null) as GongsuDatabase?)?.close()
    database.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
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

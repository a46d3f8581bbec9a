/*
 * Robolectric tests of GongsuDatabase opening. The first writes a version-1 database file by hand,
 * without the allowance column, then opens it through getDatabase and expects its rows back with
 * allowance 0. The second starts eight threads at once on the first getDatabase call and expects a
 * single shared instance. resetAppState runs before each test, so neither test reuses a database
 * opened earlier.
 */
package com.example.data

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.example.resetAppState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GongsuDatabaseTest {
    @Before
    fun setUp() = resetAppState()

    @Test
    fun versionOneFileWithoutAllowanceOpensMigratedWithItsRows() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val file = context.getDatabasePath("gongsu_database").apply { parentFile!!.mkdirs() }
        // Builds the old schema by hand: the same table without the allowance column, two rows,
        // and user_version set to 1.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE gongsu_records (date TEXT NOT NULL PRIMARY KEY, gongsu REAL NOT NULL, wage INTEGER NOT NULL, memo TEXT NOT NULL)")
            db.execSQL("INSERT INTO gongsu_records VALUES ('2024-03-04', 1.5, 180000, '현장 A'), ('2024-03-05', 0.5, 90000, '반일')")
            db.version = 1
        }

        // Opening through getDatabase must migrate the file rather than fail or drop its rows.
        val records = runBlocking { GongsuDatabase.getDatabase(context).gongsuDao().getAllRecords().first() }

        // The expected list puts the later date first, and both migrated rows must read an
        // allowance of 0.
        assertEquals(
            listOf(
                GongsuRecord("2024-03-05", 0.5, 90000, "반일", 0),
                GongsuRecord("2024-03-04", 1.5, 180000, "현장 A", 0)
            ),
            records
        )
    }

    @Test
    fun concurrentFirstCallsShareOneInstance() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val start = CountDownLatch(1)
        val pool = Executors.newFixedThreadPool(8)
        // All eight tasks block on the latch, so their first calls start as close together as
        // possible.
        val calls = List(8) { pool.submit<GongsuDatabase> { start.await(); GongsuDatabase.getDatabase(context) } }
        start.countDown()

        val instances = calls.map { it.get() }.toSet()
        pool.shutdown()

        // Every call must have returned the same object.
        assertEquals(1, instances.size)
    }
}

/*
 * Declares Room's operations on gongsu_records: inserts that replace a row with the same key, a
 * stream of every row sorted newest date first, and deletes by date or of all rows.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GongsuDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecord(record: GongsuRecord)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecords(records: List<GongsuRecord>)

    /**
     * The Flow emits the whole list again each time the table changes.
     */
    @Query("SELECT * FROM gongsu_records ORDER BY date DESC")
    fun getAllRecords(): Flow<List<GongsuRecord>>

    @Query("DELETE FROM gongsu_records WHERE date = :date")
    suspend fun deleteRecordByDate(date: String)

    @Query("DELETE FROM gongsu_records")
    suspend fun clearAll()
}

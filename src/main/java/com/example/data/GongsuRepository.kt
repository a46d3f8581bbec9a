/*
 * Wraps the DAO so callers observe all records as a Flow and insert, delete by date or clear them
 * through suspend calls.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow

class GongsuRepository(private val gongsuDao: GongsuDao) {
    /**
     * Taken from the DAO once, when the repository is built, and shared by every collector.
     */
    val allRecords: Flow<List<GongsuRecord>> = gongsuDao.getAllRecords()

    suspend fun insertRecord(record: GongsuRecord) {
        gongsuDao.insertRecord(record)
    }

    suspend fun insertRecords(records: List<GongsuRecord>) {
        gongsuDao.insertRecords(records)
    }

    suspend fun deleteRecordByDate(date: String) {
        gongsuDao.deleteRecordByDate(date)
    }

    suspend fun clearAllRecords() {
        gongsuDao.clearAll()
    }
}

/*
 * Room entity for the gongsu_records table, holding one row per distinct date string.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "gongsu_records")
data class GongsuRecord(
    @PrimaryKey
    val date: String,
    val gongsu: Double,
    val wage: Int,
    val memo: String,
    val dailyAllowance: Int = 0
)

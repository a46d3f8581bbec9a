/*
 * Reports the outcome of a calendar image export; uri is null unless supplied.
 */
package com.example.ui

import android.net.Uri

data class CalendarImageExportResult(
    val success: Boolean,
    val message: String,
    val uri: Uri? = null
)

package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room table; id 0 lets autoGenerate assign the key on insert, and timestamp defaults to creation
 * time in milliseconds.
 */
@Entity(tableName = "download_history")
data class DownloadRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val url: String,
    val filePath: String?,       // Absolute local path (if applicable)
    val contentUri: String?,     // Content URI of the saved file
    val fileSize: Long,          // byte count
    val timestamp: Long = System.currentTimeMillis(),
    val status: String,
    val progress: Int,
    val mimeType: String?
)

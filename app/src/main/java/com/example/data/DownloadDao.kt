/*
 * Room generates the bodies of the abstract queries, while getActiveDownloads is plain Kotlin over
 * getDownloadsByStatus.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Queries on download_history. Lists are newest first; an active download is one whose status is
 * "Downloading".
 */
@Dao
abstract class DownloadDao {
    /**
     * id DESC orders rows that share a timestamp, keeping the list order stable.
     */
    @Query("SELECT * FROM download_history ORDER BY timestamp DESC, id DESC")
    abstract fun getAllDownloads(): Flow<List<DownloadRecord>>

    /**
     * The status match is exact and case-sensitive, so writers must store the string Downloading
     * verbatim.
     */
    fun getActiveDownloads(): Flow<List<DownloadRecord>> = getDownloadsByStatus("Downloading")

    @Query("SELECT * FROM download_history WHERE status = :status ORDER BY timestamp DESC, id DESC")
    abstract fun getDownloadsByStatus(status: String): Flow<List<DownloadRecord>>

    @Query("SELECT * FROM download_history WHERE id = :id")
    abstract suspend fun getDownloadById(id: Long): DownloadRecord?

    @Insert
    abstract suspend fun insertDownload(record: DownloadRecord): Long

    @Update
    abstract suspend fun updateDownload(record: DownloadRecord)

    @Query("DELETE FROM download_history WHERE id = :id")
    abstract suspend fun deleteDownloadById(id: Long)

    /**
     * Writes two columns of one row without reading the row first, unlike updateDownload, which
     * writes the whole record.
     */
    @Query("UPDATE download_history SET progress = :progress, status = :status WHERE id = :id")
    abstract suspend fun updateProgress(id: Long, progress: Int, status: String)
}

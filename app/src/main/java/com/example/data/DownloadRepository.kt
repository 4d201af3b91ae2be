/*
 * Forwards every read and write on the download history straight to the DAO, adding no caching,
 * checks or threading of its own.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow

class DownloadRepository(private val downloadDao: DownloadDao) {
    /**
     * Both flows are taken from the DAO once, at construction, so every caller gets the same Flow
     * objects.
     */
    val allDownloads: Flow<List<DownloadRecord>> = downloadDao.getAllDownloads()
    val activeDownloads: Flow<List<DownloadRecord>> = downloadDao.getActiveDownloads()

    suspend fun getDownloadById(id: Long): DownloadRecord? {
        return downloadDao.getDownloadById(id)
    }

    suspend fun insertDownload(record: DownloadRecord): Long {
        return downloadDao.insertDownload(record)
    }

    suspend fun updateDownload(record: DownloadRecord) {
        downloadDao.updateDownload(record)
    }

    suspend fun deleteDownloadById(id: Long) {
        downloadDao.deleteDownloadById(id)
    }

    suspend fun updateProgress(id: Long, progress: Int, status: String) {
        downloadDao.updateProgress(id, progress, status)
    }
}

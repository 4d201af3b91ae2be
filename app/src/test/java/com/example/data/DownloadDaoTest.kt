/*
 * Checks DownloadDao's queries against a real Room database under Robolectric, closing and
 * dropping the shared instance after each test.
 */
package com.example.data

import com.example.closeDatabase
import com.example.record
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadDaoTest {
    private val dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).downloadDao()

    @After
    fun tearDown() = closeDatabase()

    @Test
    fun `lists are newest first, active means Downloading, updateProgress and delete touch one row`() = runBlocking {
        val old = dao.insertDownload(record("old", "Completed", 100, 1000))
        val running = dao.insertDownload(record("running", "Downloading", 10, 2000))
        // Timestamps 1000, 2000 and 3000 make the expected order newest, running, old.
        dao.insertDownload(record("newest", "Downloading", 0, 3000))
        assertEquals(listOf("newest", "running", "old"), dao.getAllDownloads().first().map { it.title })
        assertEquals(listOf("newest", "running"), dao.getActiveDownloads().first().map { it.title })

        // Setting running to Failed changes both of its columns and leaves only newest in the
        // active list, since active means status Downloading.
        dao.updateProgress(running, 0, "Failed")
        val failed = dao.getDownloadById(running)!!
        assertEquals(0 to "Failed", failed.progress to failed.status)
        assertEquals(listOf("newest"), dao.getActiveDownloads().first().map { it.title })

        // Deleting old removes only that row; the other two stay in newest-first order.
        dao.deleteDownloadById(old)
        assertNull(dao.getDownloadById(old))
        assertEquals(listOf("newest", "running"), dao.getAllDownloads().first().map { it.title })
    }
}

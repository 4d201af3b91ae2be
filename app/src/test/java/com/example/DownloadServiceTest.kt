/*
 * Robolectric tests that run DownloadService against a MockWebServer and check its results in
 * three places. Those places are the Room records, the inserts and deletes seen by the shadow
 * content resolver, and posted notifications. start enqueues one response and calls
 * DownloadService.start, then takes the intent that call started and runs create and startCommand
 * on the service by hand. The download runs on other threads, so every check polls through
 * awaitValue. tearDown closes the shared database so the next test builds a new one for its own
 * Application.
 */
package com.example

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.example.data.AppDatabase
import com.example.data.DownloadRecord
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Because closeDatabase clears the singleton after each test, this call opens a fresh database
     * tied to the current Application.
     */
    private val dao = AppDatabase.getDatabase(app).downloadDao()
    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
        closeDatabase()
    }

    private fun records() = runBlocking { dao.getAllDownloads().first() }

    /** Starts the service as the app does, with the intent that DownloadService.start builds. */
    private fun start(response: MockResponse, path: String, cookies: String? = null) {
        server.enqueue(response)
        DownloadService.start(app, server.url(path).toString(), "TestAgent/1", null, "video/mp4", cookies)
        // Robolectric does not run a started service on its own, so the intent left by start is
        // handed to a service built here, with flags 0 and start id 1.
        Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** Runs one download to its end and returns its record. */
    private fun download(response: MockResponse, path: String): DownloadRecord {
        val before = records().size
        start(response, path)
        // Lists are newest first, so once the count grows the new record is at index 0; it is
        // returned only after its status leaves Downloading.
        return awaitValue { records().takeIf { it.size > before }?.first()?.takeIf { it.status != "Downloading" } }
    }

    /** Waits for a notification with [title] and, unless null, [text]. */
    private fun awaitNotification(title: String, text: String?) = awaitValue {
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull {
            it.extras.getString(Notification.EXTRA_TITLE) == title &&
                (text == null || it.extras.getCharSequence(Notification.EXTRA_TEXT) == text)
        }
    }

    private fun savedNames() = shadowOf(app.contentResolver).insertStatements
        .map { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) }

    @Test
    fun `a download saves the body, completes its record and notifies`() {
        // 11 characters repeated 1000 times make 11000 bytes, the fileSize the record must report.
        val body = "video-bytes".repeat(1000)
        val response = MockResponse().setHeader("Content-Type", "video/mp4")
            .setHeader("Content-Disposition", "attachment; filename*=UTF-8''my%20clip.mp4").setBody(body)
        start(response, "/v/1", cookies = "sid=42")

        awaitNotification("Download Finished!", "my clip")
        val record = records().single()
        assertEquals(listOf("Completed", "my clip", 100, body.length.toLong()),
            listOf(record.status, record.title, record.progress, record.fileSize))
        assertEquals(body, app.contentResolver.openInputStream(Uri.parse(record.contentUri))!!.reader().readText())
        val request = server.takeRequest()
        // The request must carry the user agent and cookies given to start, and a Referer of the
        // downloader page.
        assertEquals(listOf("TestAgent/1", "sid=42", "https://downloader.example/"),
            listOf("User-Agent", "Cookie", "Referer").map { request.getHeader(it) })
    }

    @Test
    fun `before Android 10 a download is saved under Movies and its notification opens it by a content uri`() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static final field, so it is swapped by reflection and restored in finally
        // to keep later tests on the default level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        // As on a device, the public Movies directory lies inside external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        try {
            val record = download(MockResponse().setBody("old-device-bytes"), "/legacy.mp4")
            assertEquals("Completed", record.status)
            // The notification must open the file by a content URI, and reading it back through
            // the resolver shows that the URI resolves to the saved bytes.
            val view = shadowOf(awaitNotification("Download Finished!", "legacy").contentIntent).savedIntent.data!!
            assertEquals("content", view.scheme)
            assertEquals("old-device-bytes", app.contentResolver.openInputStream(view)!!.reader().readText())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun `an HTTP error or an HTML answer fails its record and saves nothing`() {
        start(MockResponse().setResponseCode(404), "/gone")
        awaitNotification("Download Failed", "Server returns error code: 404")
        start(MockResponse().setHeader("Content-Type", "text/html").setBody("<html>expired</html>"), "/expired")
        awaitNotification(
            "Download Failed",
            "Invalid link or your downloading session has expired. Please try pasting the URL and clicking download again."
        )
        assertEquals(listOf("Failed", "Failed"), records().map { it.status })
        // No DISPLAY_NAME insert means neither failure created an output entry.
        assertTrue(savedNames().isEmpty())
    }

    @Test
    fun `cancelling a streaming download removes its output, fails its record and notifies`() {
        val body = Buffer().write(ByteArray(200_000))
        // 200000 bytes at 16384 per 100 ms take about 13 chunks, roughly 1.3 seconds, which leaves
        // time to cancel mid-stream.
        start(MockResponse().setBody(body).throttleBody(16_384, 100, TimeUnit.MILLISECONDS), "/slow.mp4")
        // A contentUri on the record shows the output exists, so the cancel lands while bytes are
        // still being copied.
        val streaming = awaitValue { records().firstOrNull()?.takeIf { it.contentUri != null } }

        DownloadService.getActiveJobs()[streaming.id]!!.cancel()
        // The reason is the copy loop's own, or the coroutine's when a Room call sees the cancel first.
        awaitNotification("Download Failed", null)
        assertEquals("Failed", records().single().status)
        // Exactly one URI, the output's own, is deleted.
        assertEquals(listOf(Uri.parse(streaming.contentUri)), shadowOf(app.contentResolver).deletedUris)
    }

    @Test
    fun `file names come from the disposition, else the url, else a fallback, with a video extension`() {
        fun disposition(value: String) = MockResponse().setHeader("Content-Disposition", value).setBody("x")
        download(disposition("attachment; filename=\"plain.mkv\""), "/a")
        download(disposition("attachment; filename=\"a.mp4\"; filename*=UTF-8''b%20c.mp4"), "/b")
        download(disposition("attachment; filename=clip"), "/c")
        download(MockResponse().setBody("x"), "/media/clip.bin?sig=1")
        download(MockResponse().setBody("x"), "/watch")

        val names = savedNames()
        // filename* wins over filename, and a name without an extension gets .mp4; from the URL,
        // the query is dropped and clip.bin becomes clip.mp4.
        assertEquals(listOf("plain.mkv", "b c.mp4", "clip.mp4", "clip.mp4"), names.take(4))
        // With no disposition name and no usable URL name, the test expects a fixed prefix, digits
        // and .mp4; the name itself serves as the failure message.
        assertTrue(names[4], names[4].matches(Regex("GetFbVideo_\\d+\\.mp4")))
    }
}

/*
 * Robolectric tests of MainActivity that seed the shared database, drive the activity through a
 * controller and read the screen from the Compose semantics tree instead of a Compose test rule.
 * The file-wide opt-in covers the experimental ViewRootForTest API used for that. Buttons are
 * clicked by invoking their OnClick semantics action. The WebView is checked through its shadow
 * for the JavaScript interface and the download listener. Room's flows emit on other threads, so
 * screen checks poll with awaitValue until the expected texts appear.
 */
@file:OptIn(ExperimentalComposeUiApi::class)

package com.example

import android.content.ClipData
import android.content.ClipboardManager
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.data.AppDatabase
import com.example.ui.AndroidClipboardBridge
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao = AppDatabase.getDatabase(app).downloadDao()
    /**
     * setup runs the activity from create to resume, and each test seeds its rows before calling
     * it.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    @After
    fun tearDown() {
        // Ends the activity's lifecycle before the database is closed and dropped.
        controller.pause().stop().destroy()
        closeDatabase()
    }

    /** The screen's merged semantics, after the layout pass that Robolectric's frames leave pending. */
    private fun nodes(): List<SemanticsNode> {
        val root = controller.get().window.decorView.allViews().filterIsInstance<ViewRootForTest>().first()
        // Forces the pending measure and layout so the semantics match the latest composition.
        root.measureAndLayoutForTest()
        // Parent before children, depth first, so the list follows screen order; for a row that
        // means title, then detail, then button.
        fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)
        return flatten(root.semanticsOwner.rootSemanticsNode)
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    private fun texts() = nodes().mapNotNull { it.text() }

    /** Clicks the first [action] button after the row titled [title]. */
    private fun click(title: String, action: String) {
        val nodes = nodes()
        // The search starts at the title, so among several Delete buttons the one in that row is
        // picked; the title must already be on screen.
        val button = nodes.drop(nodes.indexOfFirst { it.text() == title }).first { it.text() == action }
        // Calls the click handler directly, without dispatching a touch.
        button.config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun webView() = controller.get().window.decorView.allViews().filterIsInstance<WebView>().first()

    @Test
    fun `records show in the active list with progress and in the history with status`() {
        runBlocking {
            dao.insertDownload(record("clip one", "Downloading", 40, 1000))
            dao.insertDownload(record("old clip", "Completed", 100, 2000))
        }
        controller.setup()
        val expected = listOf(
            "Active downloads", "clip one", "40%", "Cancel",
            "History", "old clip", "Completed", "Delete", "clip one", "Downloading", "Delete"
        )
        // Polled because the lists start empty and fill in once the flows emit.
        awaitValue { texts().takeIf { it == expected } }
    }

    @Test
    fun `delete removes its record`() {
        val id = runBlocking { dao.insertDownload(record("old clip", "Completed", 100, 1000)) }
        controller.setup()
        awaitValue { texts().takeIf { "old clip" in it } }
        click("old clip", "Delete")
        awaitValue { texts().takeIf { "old clip" !in it } }
        // The row is gone from the table as well as from the screen, so the click reached
        // deleteDownloadById.
        assertEquals(null, runBlocking { dao.getDownloadById(id) })
    }

    @Test
    fun `cancel cancels the job registered for its record`() {
        val id = runBlocking { dao.insertDownload(record("clip one", "Downloading", 40, 1000)) }
        val job = Job()
        // The Cancel button only looks this map up by id, so registering a Job is enough to
        // observe the click without running the service.
        DownloadService.getActiveJobs()[id] = job
        try {
            controller.setup()
            awaitValue { texts().takeIf { "Cancel" in it } }
            click("clip one", "Cancel")
            assertTrue(job.isCancelled)
        } finally {
            // The map is reached through the class rather than an instance, so the entry is
            // removed to keep it out of later tests.
            DownloadService.getActiveJobs().remove(id)
        }
    }

    @Test
    fun `the page reads the clipboard text cached on focus, empty until there is one`() {
        controller.setup()
        val bridge = shadowOf(webView()).getJavascriptInterface("AndroidClipboardBridge") as AndroidClipboardBridge
        controller.windowFocusChanged(true)
        // No clip exists yet, so the cached text is the empty string.
        assertEquals("", bridge.getClipboardText())

        app.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("link", "https://video.example/v.mp4"))
        // The new clip is seen only after focus is lost and regained, which runs the caching
        // again.
        controller.windowFocusChanged(false).windowFocusChanged(true)
        assertEquals("https://video.example/v.mp4", bridge.getClipboardText())
    }

    @Test
    fun `the page's download starts the service with the cookies for its url`() {
        val url = "https://video.example/v.mp4"
        // Set before the click so the listener's getCookie call finds sid=42 for this URL.
        CookieManager.getInstance().setCookie(url, "sid=42")
        controller.setup()
        shadowOf(webView()).downloadListener
            .onDownloadStart(url, "TestAgent/1", "attachment; filename=v.mp4", "video/mp4", 10)

        // The listener's DownloadService.start call leaves its intent as the next started service,
        // and each argument must arrive under its own extra.
        val intent = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, intent.component!!.className)
        assertEquals(
            listOf(url, "TestAgent/1", "attachment; filename=v.mp4", "video/mp4", "sid=42"),
            listOf(
                DownloadService.EXTRA_URL, DownloadService.EXTRA_USER_AGENT, DownloadService.EXTRA_CONTENT_DISPOSITION,
                DownloadService.EXTRA_MIME_TYPE, DownloadService.EXTRA_COOKIES
            ).map { intent.getStringExtra(it) }
        )
    }
}

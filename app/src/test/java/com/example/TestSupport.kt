package com.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.example.data.AppDatabase
import com.example.data.DownloadRecord
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Waits for what other threads (OkHttp, Room) hand on, running the main looper meanwhile. */
fun <T : Any> awaitValue(block: () -> T?): T {
    repeat(1000) {
        block()?.let { return it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting")
}

/**
 * Each test gets a new Application, so the process-wide database is closed and dropped after it.
 * Closing hands work to Compose's process-wide UI dispatcher; the main looper runs it before
 * Robolectric clears the looper, which would leave that dispatcher stalled for later tests.
 */
fun closeDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

fun record(title: String, status: String, progress: Int, timestamp: Long) = DownloadRecord(
    title = title, url = "https://video.example/$title.mp4", filePath = null, contentUri = null,
    fileSize = 0L, timestamp = timestamp, status = status, progress = progress, mimeType = "video/mp4"
)

fun View.allViews(): Sequence<View> = sequenceOf(this) +
    ((this as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { group.getChildAt(it).allViews() } }
        ?: emptySequence())

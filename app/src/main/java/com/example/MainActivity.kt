/*
 * Hosts a web page and a Compose list of downloads in one activity, each taking half of the
 * screen's height. The page hands each download to DownloadService through the WebView's download
 * listener, together with the cookies for that URL. It reads clipboard text from a bridge object
 * that this activity refills whenever the window gains focus. The lists observe DownloadRepository
 * flows backed by the shared Room database. Cancel reaches the service's job map by record id, and
 * Delete removes the row, which the flows then drop from the screen.
 */
package com.example

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import com.example.data.AppDatabase
import com.example.data.DownloadRepository
import com.example.ui.AndroidClipboardBridge
import com.example.ui.theme.MyApplicationTheme
import kotlinx.coroutines.launch

/**
 * The app's start: the downloader page above the active downloads and the download history.
 */
class MainActivity : ComponentActivity() {

    /**
     * One bridge instance is shared: the WebView gets it as a JavaScript interface and
     * onWindowFocusChanged writes its cached text, so both must see the same object.
     */
    private val clipboardBridge = AndroidClipboardBridge()
    private lateinit var repository: DownloadRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before setContent because DownloadsList reads this lateinit repository during
        // composition, and reading it unset would throw.
        repository = DownloadRepository(AppDatabase.getDatabase(this).downloadDao())
        requestServicePermission()
        setContent {
            MyApplicationTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    Column {
                        // AndroidView calls the factory once, when the view is first created, not
                        // on every recomposition, so the page loads a single time.
                        AndroidView(factory = ::createDownloaderPage, modifier = Modifier.fillMaxWidth().weight(1f))
                        DownloadsList(Modifier.fillMaxWidth().weight(1f))
                    }
                }
            }
        }
    }

    /**
     * The page reads the clipboard through the bridge, so its text is cached whenever the window
     * gains focus, the moment Android lets an app read the clipboard.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            val clip = getSystemService(ClipboardManager::class.java)?.primaryClip
            // With no clip, or a clip of zero items, this stores an empty string, so the page
            // never gets null; coerceToText turns a non-text item, such as a URI, into text.
            clipboardBridge.cachedClipText =
                clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString() ?: ""
        }
    }

    /**
     * The download service posts notifications from Android 13, and writes to the Movies folder
     * itself before Android 10.
     */
    private fun requestServicePermission() {
        val permission = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> Manifest.permission.POST_NOTIFICATIONS
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> Manifest.permission.WRITE_EXTERNAL_STORAGE
            else -> return
        }
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(permission), 1)
        }
    }

    private fun createDownloaderPage(context: Context): WebView = WebView(context).apply {
        // The page's script can reach the bridge added next only with JavaScript turned on.
        settings.javaScriptEnabled = true
        // The page's script calls the bridge by the global name given here, and a test looks the
        // bridge up by the same string.
        addJavascriptInterface(clipboardBridge, "AndroidClipboardBridge")
        // The fifth argument, the content length, is dropped; cookies are read at click time so
        // the service's request can carry the page's session.
        setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            DownloadService.start(
                context, url, userAgent, contentDisposition, mimeType,
                CookieManager.getInstance().getCookie(url)
            )
        }
        loadUrl("https://downloader.example/")
    }

    @Composable
    private fun DownloadsList(modifier: Modifier) {
        // Both lists start empty, so the first frame shows only the headers until Room's flows
        // emit.
        val active by repository.activeDownloads.collectAsState(initial = emptyList())
        val history by repository.allDownloads.collectAsState(initial = emptyList())
        LazyColumn(modifier = modifier.padding(horizontal = 16.dp)) {
            item { Text("Active downloads", style = MaterialTheme.typography.titleMedium) }
            // A Downloading record appears in both sections, so its id repeats; the prefixes keep
            // keys unique, which LazyColumn requires across the whole column.
            items(active, key = { "active-${it.id}" }) { record ->
                DownloadRow(record.title, "${record.progress}%", "Cancel") {
                    /**
                     * Nothing happens when no job is registered for this id, and this lambda
                     * writes no status itself.
                     */
                    DownloadService.getActiveJobs()[record.id]?.cancel()
                }
            }
            item { Text("History", style = MaterialTheme.typography.titleMedium) }
            items(history, key = { "history-${it.id}" }) { record ->
                DownloadRow(record.title, record.status, "Delete") {
                    /**
                     * deleteDownloadById suspends, so it runs in the activity's lifecycle scope;
                     * the row leaves the screen once the allDownloads flow emits again.
                     */
                    lifecycleScope.launch { repository.deleteDownloadById(record.id) }
                }
            }
        }
    }

    @Composable
    private fun DownloadRow(title: String, detail: String, action: String, onAction: () -> Unit) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted title takes the width left after the detail and the button, so a long
            // title wraps instead of pushing the button off the row.
            Text(title, modifier = Modifier.weight(1f))
            Text(detail, color = MaterialTheme.colorScheme.secondary)
            TextButton(onClick = onAction) { Text(action) }
        }
    }
}

/*
 * Runs file downloads in a foreground service, one coroutine per start request, each saving a
 * video into the shared Movies collection. A caller uses start() to send the URL and headers as
 * intent extras. onStartCommand promotes the service to the foreground and launches
 * executeDownload, which inserts a database record, streams the HTTP body to a file or MediaStore
 * item, and reports progress to both the record and a notification. Running jobs are kept in the
 * companion's activeJobs map under their record id, so other code can cancel them. The service
 * stops itself only when that map is empty.
 */
package com.example

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore
import android.text.format.Formatter
import android.webkit.MimeTypeMap
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.example.data.AppDatabase
import com.example.data.DownloadRecord
import com.example.data.DownloadRepository
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.URLDecoder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class DownloadService : Service() {

    /**
     * A SupervisorJob keeps one failed download from cancelling the others. onDestroy cancels it,
     * which ends every running download.
     */
    private val serviceJob = SupervisorJob()
    /**
     * The IO dispatcher fits the blocking network call, stream reads and file writes in
     * executeDownload.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)
    
    private lateinit var repository: DownloadRepository
    private lateinit var notificationManager: NotificationManager

    /** The newest start id; stopSelf ignores an older one. */
    @Volatile
    private var lastStartId = 0

    /**
     * One client is shared by all downloads. The read timeout limits the wait between bytes, not
     * the length of the whole transfer.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    companion object {
        const val CHANNEL_ID = "getfbvideo_downloads"
        const val CHANNEL_NAME = "FB Downloads"
        // Used by both the foreground notification and every progress update. Concurrent downloads
        // therefore take turns overwriting the same progress notification.
        const val NOTIFICATION_ID = 2026
        
        const val EXTRA_URL = "extra_download_url"
        const val EXTRA_USER_AGENT = "extra_user_agent"
        const val EXTRA_CONTENT_DISPOSITION = "extra_content_disposition"
        const val EXTRA_MIME_TYPE = "extra_mime_type"
        const val EXTRA_COOKIES = "extra_cookies"

        // Keyed by the DownloadRecord row id returned from insertDownload. An entry is added once
        // the record exists and removed in executeDownload's finally block. Cancelling a job found
        // here is seen by the copy loop's isActive check.
        private val activeJobs = ConcurrentHashMap<Long, Job>()

        fun getActiveJobs() = activeJobs

        // The extras set here are exactly the ones onStartCommand reads. Null extras are passed as
        // null and treated as absent there.
        fun start(
            context: Context,
            url: String,
            userAgent: String?,
            contentDisposition: String?,
            mimeType: String?,
            cookies: String? = null
        ) {
            val intent = Intent(context, DownloadService::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_USER_AGENT, userAgent)
                putExtra(EXTRA_CONTENT_DISPOSITION, contentDisposition)
                putExtra(EXTRA_MIME_TYPE, mimeType)
                putExtra(EXTRA_COOKIES, cookies)
            }
            // On O and later, startForegroundService requires the service to call startForeground
            // soon, which onStartCommand does before launching the download.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // repository and notificationManager are lateinit and are set here, before any
        // onStartCommand call can use them.
        val dao = AppDatabase.getDatabase(this).downloadDao()
        repository = DownloadRepository(dao)
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Recorded before the URL check, so even an intent without a URL counts as the newest
        // start id for the stopSelf call in executeDownload.
        lastStartId = startId
        val url = intent?.getStringExtra(EXTRA_URL) ?: return START_NOT_STICKY
        val userAgent = intent.getStringExtra(EXTRA_USER_AGENT)
        val contentDisposition = intent.getStringExtra(EXTRA_CONTENT_DISPOSITION)
        val mimeType = intent.getStringExtra(EXTRA_MIME_TYPE)
        val cookies = intent.getStringExtra(EXTRA_COOKIES)

        // Start in foreground immediately
        val initialNotification = createProgressNotification("Preparing Download...", 0)
        // From Q on, startForeground takes a service type, and data sync is declared here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, initialNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, initialNotification)
        }

        // Each start request gets its own coroutine, so several downloads can run at once under
        // serviceJob.
        serviceScope.launch {
            executeDownload(url, userAgent, contentDisposition, mimeType, cookies)
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated to resume lost
        // downloads.
        return START_NOT_STICKY
    }

    private suspend fun executeDownload(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        cookies: String?
    ) {
        // Zero means no record was inserted yet. The catch and finally blocks test recordId > 0
        // before touching the database or activeJobs.
        var recordId: Long = 0L
        var outputStream: OutputStream? = null
        var fileUri: Uri? = null
        var finalFile: File? = null
        var response: Response? = null
        // Fallback title. The modulo keeps a five-digit-or-shorter suffix, e.g. millis
        // 1700000012345 gives 12345.
        var fileName = "Facebook Video ${System.currentTimeMillis() % 100000}"

        try {
            val guessedName = getFileNameFromDisposition(contentDisposition)
            // Only the base name is kept for the title. For example, "clip.mp4" becomes "clip".
            // With no usable disposition the fallback stays.
            fileName = guessedName?.substringBeforeLast(".") ?: fileName

            // 1. Insert item in DB with "Downloading"
            val initialRecord = DownloadRecord(
                title = fileName,
                url = url,
                filePath = null,
                contentUri = null,
                fileSize = 0L,
                mimeType = mimeType ?: "video/mp4",
                status = "Downloading",
                progress = 0
            )
            // The returned row id identifies this download in all later updates and in activeJobs.
            recordId = repository.insertDownload(initialRecord)

            // Track this download's job by its record id
            activeJobs[recordId] = currentCoroutineContext()[Job]!!

            // 2. Prepare network request
            val requestBuilder = Request.Builder()
                .url(url)
                
            if (!userAgent.isNullOrEmpty()) {
                requestBuilder.header("User-Agent", userAgent)
            }
            if (!cookies.isNullOrEmpty()) {
                requestBuilder.header("Cookie", cookies)
            }
            requestBuilder.header("Referer", "https://downloader.example/")

            // A blocking call, which is acceptable on the IO dispatcher. Any non-2xx status is
            // thrown into the catch block, which marks the record Failed.
            response = okHttpClient.newCall(requestBuilder.build()).execute()
            if (!response.isSuccessful) {
                throw Exception("Server returns error code: ${response.code}")
            }

            // Check if the content-type is HTML (meaning the facebook link has expired)
            val incomingMime = response.header("Content-Type") ?: ""
            // An HTML page instead of media is treated as an expired or invalid link, so no file
            // is created.
            if (incomingMime.contains("text/html") || incomingMime.contains("application/xhtml+xml")) {
                throw Exception("Invalid link or your downloading session has expired. Please try pasting the URL and clicking download again.")
            }

            val body = response.body ?: throw Exception("Response body is null")
            // Returns -1 when the length is unknown. Every later use checks fileSize > 0 or clamps
            // it to at least 0.
            val fileSize = body.contentLength()
            val inputStream = body.byteStream()

            // 3. Determine the final file name
            val realDisposition = response.header("Content-Disposition") ?: contentDisposition
            var realMime = response.header("Content-Type") ?: mimeType ?: "video/mp4"
            
            // Map MIME type to standard extension
            if (realMime.equals("application/octet-stream", ignoreCase = true) || realMime.isBlank()) {
                realMime = "video/mp4"
            }
            // targetExt only affects the timestamp fallback name below, because the extension
            // check later forces .mp4 for anything outside its list.
            var targetExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(realMime) ?: "mp4"
            if (targetExt == "bin" || targetExt == "octet-stream" || targetExt.isBlank()) {
                targetExt = "mp4"
            }

            // URL fallback example: ".../my%20clip.mp4?x=1" decodes to "my clip.mp4". Its
            // extension has 3 characters, which falls in 2..4, so the segment is accepted.
            var cleanFileName = getFileNameFromDisposition(realDisposition)
            if (cleanFileName == null) {
                // Try recovering name from URL last path segment
                val decodedUrl = try { URLDecoder.decode(url, "UTF-8") } catch (e: Exception) { url }
                val lastSegment = decodedUrl.substringBefore("?").substringAfterLast("/")
                if (lastSegment.isNotEmpty() && lastSegment.contains(".") && lastSegment.substringAfterLast(".").length in 2..4) {
                    cleanFileName = lastSegment
                } else {
                    cleanFileName = "GetFbVideo_${System.currentTimeMillis()}.$targetExt"
                }
            }

            // Check if it already has a valid extension
            val validExtensions = listOf("mp4", "mkv", "webm", "3gp", "avi", "mov")
            val currentExt = cleanFileName.substringAfterLast(".", "").lowercase()
            // For example, "video.m3u8" becomes "video.mp4". A name without a dot keeps its whole
            // text, because substringBeforeLast returns the full string, so "clip" becomes
            // "clip.mp4".
            if (currentExt.isEmpty() || !validExtensions.contains(currentExt)) {
                cleanFileName = "${cleanFileName.substringBeforeLast(".")}.mp4"
            }

            fileName = cleanFileName.substringBeforeLast(".")
            // The MIME type is forced to video/mp4 to match the .mp4 name, whatever the server
            // sent.
            realMime = "video/mp4"

            // 4. Create Output file stream
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // BEFORE ANDROID 10: Write directly to Movies directory
                val moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                if (!moviesDir.exists()) moviesDir.mkdirs()
                
                val targetFile = File(moviesDir, cleanFileName)
                // Rejects names that resolve outside the Movies directory, such as "../x.mp4". The
                // added separator also stops a sibling folder whose name starts with the same
                // prefix from passing.
                if (!targetFile.canonicalPath.startsWith(moviesDir.canonicalPath + File.separator)) {
                    throw Exception("Invalid file name received from server")
                }
                finalFile = targetFile
                // Android 7 and later forbid handing a file:// URI to a viewer, so it is shared
                // through the app's FileProvider.
                fileUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", targetFile)
                outputStream = FileOutputStream(finalFile)
            } else {
                // SCOPED STORAGE: Write to MediaStore Movies
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, cleanFileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, realMime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/GetFbVideo")
                    // IS_PENDING 1 hides the item from other apps until the copy finishes and it
                    // is cleared in step 6.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val rootUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                // If either call returns null, an exception is thrown. In the insert case fileUri
                // is still null, so the catch block has nothing to delete.
                fileUri = contentResolver.insert(rootUri, contentValues) ?: throw Exception("Could not insert metadata into MediaStore")
                outputStream = contentResolver.openOutputStream(fileUri) ?: throw Exception("Could not open MediaStore stream")
            }

            // Initialize meta data properties in DB
            val actualRecord = initialRecord.copy(
                id = recordId,
                title = fileName,
                mimeType = realMime,
                filePath = finalFile?.absolutePath,
                contentUri = fileUri?.toString(),
                fileSize = fileSize.coerceAtLeast(0)
            )
            // Stores the final title, MIME type and location before copying starts, so a cancel or
            // failure leaves a record that points at the right file. An unknown size of -1 is
            // stored as 0.
            repository.updateDownload(actualRecord)

            // 5. Stream copy bits & Track progress!
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var bytesRead: Int
            var totalBytesCopied = 0L
            var lastUpdateTime = System.currentTimeMillis()

            val bufferedInput = BufferedInputStream(inputStream)
            // The loop ends when read returns -1 at end of stream. The also block stores the count
            // used by write.
            while (bufferedInput.read(buffer).also { bytesRead = it } != -1) {
                // Cancellation check inside copy loop
                if (!currentCoroutineContext()[Job]!!.isActive) {
                    throw CancellationException("Download custom cancel invoked")
                }

                outputStream.write(buffer, 0, bytesRead)
                totalBytesCopied += bytesRead

                // Post progress percentage updates periodically or immediately if there is completion
                if (fileSize > 0) {
                    // Multiplying first in Long avoids losing precision. For example, 3,000,000
                    // copied of 12,000,000 gives 300,000,000 / 12,000,000 = 25.
                    val percentage = ((totalBytesCopied * 100) / fileSize).toInt().coerceIn(0, 100)
                    val now = System.currentTimeMillis()
                    // Updates are throttled to about one every 500 ms, but 100% is always posted
                    // so the bar ends full.
                    if (now - lastUpdateTime > 500 || percentage == 100) {
                        repository.updateProgress(recordId, percentage, "Downloading")
                        updateNotification(fileName, percentage)
                        lastUpdateTime = now
                    }
                } else {
                    // Do periodic updates even when fileSize is unknown
                    val now = System.currentTimeMillis()
                    if (now - lastUpdateTime > 500) {
                        // Store the bytes copied so far as the record's size
                        val currentRec = repository.getDownloadById(recordId)
                        if (currentRec != null) {
                            repository.updateDownload(currentRec.copy(fileSize = totalBytesCopied))
                        }
                        // Get formatted size
                        val formattedSize = Formatter.formatShortFileSize(this, totalBytesCopied)
                        updateNotification(fileName, 0, "Downloaded $formattedSize")
                        lastUpdateTime = now
                    }
                }
            }

            outputStream.flush()
            outputStream.close()
            // Set to null after closing, so the catch block does not close the stream a second
            // time.
            outputStream = null

            // 6. Mark download complete in MediaStore and Database
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && fileUri != null) {
                val updateMedia = ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }
                contentResolver.update(fileUri, updateMedia, null, null)
            } else if (finalFile != null) {
                // Scan media
                val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                    data = Uri.fromFile(finalFile)
                }
                sendBroadcast(scanIntent)
            }

            // Update record in DB with completed status and actual file size
            val completedRec = repository.getDownloadById(recordId)
            if (completedRec != null) {
                repository.updateDownload(
                    completedRec.copy(
                        fileSize = if (fileSize > 0) fileSize else totalBytesCopied,
                        progress = 100,
                        status = "Completed",
                        filePath = finalFile?.absolutePath ?: getActualPathFromMediaStore(fileUri),
                        contentUri = fileUri?.toString()
                    )
                )
            }

            // Show completion notification!
            sendCompletionNotification(fileName, fileUri)

        } catch (e: Exception) {
            // Any failure, including a cancel, ends here. The stream is closed first, then the
            // partial output is removed.
            e.printStackTrace()
            // Delete partial output file
            try {
                outputStream?.close()
            } catch (closeError: Exception) {
            }
            // On Q and later the pending MediaStore row is deleted. Before Q the partially written
            // file is deleted instead.
            if (fileUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    contentResolver.delete(fileUri, null, null)
                } catch (deleteError: Exception) {
                }
            } else if (finalFile != null && finalFile.exists()) {
                try {
                    finalFile.delete()
                } catch (deleteError: Exception) {
                }
            }

            if (recordId > 0) {
                // NonCancellable: after a cancel, Room's suspend call would otherwise throw again.
                withContext(NonCancellable) { repository.updateProgress(recordId, 0, "Failed") }
            }
            // Sent with a fresh millisecond-based id, so it never replaces the progress
            // notification.
            sendFailureNotification(e.message ?: "Network streaming disrupted")
        } finally {
            // Closing the response also closes its body stream and frees the connection.
            response?.close()
            // The record's entry is removed whether the download succeeded, failed or was
            // cancelled.
            if (recordId > 0) {
                activeJobs.remove(recordId)
            }
            // activeJobs lives in the companion and is shared by every download in the process, so
            // the foreground state is dropped only when the last job finishes, whichever started
            // last. stopSelf(lastStartId) does nothing if a newer start request has arrived since,
            // which keeps the service alive for that request.
            if (activeJobs.isEmpty()) {
                // Passing true removes the shared progress notification, while completion and
                // failure notifications use other ids and remain.
                stopForeground(true)
                stopSelf(lastStartId)
            }
        }
    }

    /**
     * Returns null for a null URI, a missing DATA column, or an empty cursor. In the empty case
     * getString fails and the exception is caught.
     */
    private fun getActualPathFromMediaStore(uri: Uri?): String? {
        if (uri == null) return null
        return try {
            val projection = arrayOf(MediaStore.Video.Media.DATA)
            val cursor = contentResolver.query(uri, projection, null, null, null)
            val columnIndex = cursor?.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
            cursor?.moveToFirst()
            val path = columnIndex?.let { cursor?.getString(it) }
            cursor?.close()
            path
        } catch (e: Exception) {
            null
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from O on. LOW importance keeps frequent progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shows progress of Facebook background video downloads"
                setShowBadge(false)
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Used for both the initial foreground notification and each update. A progress of 0 makes the
     * bar indeterminate.
     */
    private fun createProgressNotification(title: String, progress: Int, altProgressText: String? = null): Notification {
        val notifyIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means all progress notifications share one
        // PendingIntent that opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notifyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // altProgressText always wins. Otherwise a zero progress shows "Starting..." instead of a
        // percentage.
        val progressText = altProgressText ?: if (progress > 0) "Downloading video... $progress%" else "Starting..."

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(progressText)
            .setProgress(100, progress, progress == 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .build()
    }

    private fun updateNotification(title: String, progress: Int, altProgressText: String? = null) {
        val notification = createProgressNotification(title, progress, altProgressText)
        // Reposting under NOTIFICATION_ID replaces the foreground notification in place instead of
        // adding a new one.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun sendCompletionNotification(title: String?, fileUri: Uri?) {
        // Set up Intent to open the local downloaded video
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            // fileUri is a MediaStore or FileProvider content URI. The read-grant flag lets the
            // viewer app open it.
            setDataAndType(fileUri, "video/mp4")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        
        // A millisecond-based request code gives each completion its own PendingIntent, so a later
        // one does not overwrite an earlier one's target.
        val pendingViewIntent = PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), viewIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Download Finished!")
            .setContentText(title)
            .setAutoCancel(true)
            .setContentIntent(pendingViewIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL)
            .build()

        // A millisecond-based id lets several finished downloads appear as separate notifications.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)
    }

    private fun sendFailureNotification(errorMsg: String) {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("Download Failed")
            .setContentText(errorMsg)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)
    }

    /**
     * Tries the filename* form before the plain form. For example, `attachment; filename="my
     * clip.mp4"; size=5` cuts at ";" to `"my clip.mp4"`, the quotes are stripped, and the result
     * is "my clip.mp4". URL decoding also turns '+' into a space. A malformed percent sequence
     * makes decode throw, which returns null.
     */
    private fun getFileNameFromDisposition(disposition: String?): String? {
        if (disposition == null) return null
        return try {
            val patterns = arrayOf("filename*=UTF-8''", "filename=")
            for (pattern in patterns) {
                val startIndex = disposition.indexOf(pattern)
                if (startIndex != -1) {
                    var name = disposition.substring(startIndex + pattern.length)
                    val endIndex = name.indexOf(";")
                    if (endIndex != -1) {
                        name = name.substring(0, endIndex)
                    }
                    name = name.trim()
                    // The length check keeps a bare pair of quotes from being reduced to an empty
                    // name.
                    if (name.startsWith("\"") && name.endsWith("\"") && name.length > 2) {
                        name = name.substring(1, name.length - 1)
                    }
                    return URLDecoder.decode(name, "UTF-8")
                }
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling serviceJob cancels every running download coroutine, and each one then takes
        // its catch path.
        serviceJob.cancel()
    }
}

// Replacement for the Fetch download library (not served here). It downloads over HTTP with the
// platform's HttpURLConnection into each request's file, at most the configured number at once (the
// rest stay QUEUED, higher priority first). Pause keeps the partial file and resume continues it with a
// Range request; a failing transfer is retried up to the request's autoRetryMaxAttempts, then FAILED.
// Every instance of the process shares one store of downloads; listener callbacks and answers come on
// the main thread.
package com.tonyodev.fetch2

import android.os.Handler
import android.os.Looper
import com.tonyodev.fetch2core.Func
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class Fetch private constructor() {
    fun addListener(listener: FetchListener): Fetch = apply { synchronized(lock) { listeners += listener } }

    /**
     * Adds the request as a new QUEUED download, in place of any earlier one with the same id; [func2] gets
     * the error instead when another download still to finish (queued, downloading or paused) writes the same file.
     */
    fun enqueue(request: Request, func: Func<Request>?, func2: Func<Error>?): Fetch = apply {
        val download = Download(request.id, request.url, request.file, request.priority, request.autoRetryMaxAttempts)
        val added = synchronized(lock) {
            downloads.values.none { it.file == download.file && it.id != download.id && it.status in unfinished }
                .also { if (it) downloads[download.id] = download }
        }
        if (!added) {
            post { func2?.call(Error.REQUEST_WITH_FILE_PATH_ALREADY_EXIST) }
            return@apply
        }
        post {
            func?.call(request)
            it.forEach { listener -> listener.onAdded(download); listener.onQueued(download, false) }
        }
        schedule()
    }

    fun pause(id: Int): Fetch = change(id, setOf(Status.QUEUED, Status.DOWNLOADING), Status.PAUSED, FetchListener::onPaused)

    fun resume(id: Int): Fetch = change(id, setOf(Status.PAUSED), Status.QUEUED, FetchListener::onResumed)

    fun cancel(id: Int): Fetch = change(id, unfinished, Status.CANCELLED, FetchListener::onCancelled)

    /** Forgets the download and deletes its file. */
    fun delete(id: Int): Fetch = forget(id) { listener, download ->
        File(download.file).delete()
        listener.onDeleted(download)
    }

    /** Forgets the download; its file stays. */
    fun remove(id: Int): Fetch = forget(id, FetchListener::onRemoved)

    fun getDownloadsWithStatus(statuses: List<Status>, func: Func<List<Download>>): Fetch = apply {
        val found = synchronized(lock) { downloads.values.filter { it.status in statuses } }
        post { func.call(found) }
    }

    fun getDownloadsWithStatus(status: Status, func: Func<List<Download>>): Fetch = getDownloadsWithStatus(listOf(status), func)

    private fun change(id: Int, from: Set<Status>, to: Status, tell: (FetchListener, Download) -> Unit): Fetch = apply {
        val changed = synchronized(lock) {
            downloads[id]?.takeIf { it.status in from }
                ?.copy(status = to, downloadedBytesPerSecond = 0, etaInMilliSeconds = -1)
                ?.also { downloads[id] = it }
        }
        if (changed != null) {
            post { it.forEach { listener -> tell(listener, changed) } }
            schedule()
        }
    }

    private fun forget(id: Int, tell: (FetchListener, Download) -> Unit): Fetch = apply {
        val gone = synchronized(lock) { downloads.remove(id) } ?: return@apply
        post { it.forEach { listener -> tell(listener, gone) } }
    }

    private class HttpStatusException(code: Int) : IOException("HTTP $code")

    companion object {
        /**
         * Fixed in this stub, whereas Fetch lets the configuration set how often progress is
         * reported.
         */
        private const val PROGRESS_INTERVAL_MS = 500L
        private val lock = Any()
        /**
         * Held only in memory, so every download is lost when the process ends, whereas Fetch
         * keeps its downloads in a database.
         */
        private val downloads = LinkedHashMap<Int, Download>()
        private val listeners = LinkedHashSet<FetchListener>()
        private val running = HashSet<Int>()
        private val unfinished = setOf(Status.QUEUED, Status.DOWNLOADING, Status.PAUSED)
        private var concurrentLimit = 1

        fun getInstance(configuration: FetchConfiguration): Fetch {
            synchronized(lock) { concurrentLimit = configuration.concurrentLimit }
            return Fetch()
        }

        /** Runs [action] on the main thread with the listeners as they are now. */
        private fun post(action: (List<FetchListener>) -> Unit) {
            val now = synchronized(lock) { listeners.toList() }
            Handler(Looper.getMainLooper()).post { action(now) }
        }

        /** Starts queued downloads while fewer than the limit run: higher priority first, then the oldest. */
        private fun schedule() {
            while (true) {
                val next = synchronized(lock) {
                    if (running.size >= concurrentLimit) return
                    val queued = downloads.values.filter { it.status == Status.QUEUED && it.id !in running }
                        .sortedWith(compareByDescending<Download> { it.priority }.thenBy { it.created })
                        .firstOrNull() ?: return
                    running += queued.id
                    queued.copy(status = Status.DOWNLOADING).also { downloads[it.id] = it }
                }
                post { it.forEach { listener -> listener.onStarted(next, emptyList(), 1) } }
                thread(isDaemon = true, name = "fetch-${next.id}") {
                    try {
                        transfer(next.id)
                    } finally {
                        synchronized(lock) { running -= next.id }
                        schedule()
                    }
                }
            }
        }

        private fun downloading(id: Int): Download? = synchronized(lock) { downloads[id]?.takeIf { it.status == Status.DOWNLOADING } }

        /** Replaces the download while it is still DOWNLOADING; null once it was paused, cancelled or forgotten. */
        private fun update(id: Int, change: (Download) -> Download): Download? =
            synchronized(lock) { downloading(id)?.let(change)?.also { downloads[id] = it } }

        private fun transfer(id: Int) {
            var attempt = 0
            while (true) {
                val download = downloading(id) ?: return
                try {
                    copy(download)
                    return
                } catch (e: IOException) {
                    if (attempt++ < download.autoRetryMaxAttempts) continue
                    val error = if (e is HttpStatusException) Error.REQUEST_NOT_SUCCESSFUL else Error.UNKNOWN_IO_ERROR
                    val failed = update(id) { it.copy(status = Status.FAILED, downloadedBytesPerSecond = 0, etaInMilliSeconds = -1) } ?: return
                    post { it.forEach { listener -> listener.onError(failed, error, e) } }
                    return
                }
            }
        }

        /** Downloads the rest of the file; returns early when the download stops being DOWNLOADING. */
        private fun copy(download: Download) {
            val file = File(download.file)
            file.parentFile?.mkdirs()
            var done = if (file.exists()) file.length() else 0L
            val connection = URL(download.url).openConnection() as HttpURLConnection
            try {
                if (done > 0) connection.setRequestProperty("Range", "bytes=$done-")
                when (connection.responseCode) {
                    HttpURLConnection.HTTP_OK -> done = 0
                    HttpURLConnection.HTTP_PARTIAL -> {}
                    else -> throw HttpStatusException(connection.responseCode)
                }
                val length = connection.contentLengthLong
                val total = connection.getHeaderField("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
                    ?: if (length >= 0) done + length else -1
                var reported = update(download.id) { it.copy(downloaded = done, total = total) } ?: return
                post { it.forEach { listener -> listener.onProgress(reported, -1, 0) } }
                var lastTime = System.currentTimeMillis()
                var lastDone = done
                FileOutputStream(file, done > 0).use { output ->
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            val now = System.currentTimeMillis()
                            if (now - lastTime < PROGRESS_INTERVAL_MS) {
                                downloading(download.id) ?: return
                                continue
                            }
                            val speed = (done - lastDone) * 1000 / (now - lastTime)
                            val eta = if (total > 0 && speed > 0) (total - done) * 1000 / speed else -1
                            reported = update(download.id) {
                                it.copy(downloaded = done, downloadedBytesPerSecond = speed, etaInMilliSeconds = eta)
                            } ?: return
                            val progress = reported
                            post { it.forEach { listener -> listener.onProgress(progress, eta, speed) } }
                            lastTime = now
                            lastDone = done
                        }
                    }
                }
                val completed = update(download.id) {
                    it.copy(status = Status.COMPLETED, downloaded = done, total = done, downloadedBytesPerSecond = 0, etaInMilliSeconds = 0)
                } ?: return
                post { it.forEach { listener -> listener.onCompleted(completed) } }
            } finally {
                connection.disconnect()
            }
        }
    }
}

// Replacement for the Fetch download library (not served here): a download as it stands, its status
// and its errors.
package com.tonyodev.fetch2

/**
 * Fetch's Status also has NONE, ADDED, REMOVED and DELETED, which this stub lacks.
 */
enum class Status { QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED }

enum class Error { REQUEST_NOT_SUCCESSFUL, UNKNOWN_IO_ERROR, REQUEST_WITH_FILE_PATH_ALREADY_EXIST }

open class DownloadNotification

data class Download(
    val id: Int,
    val url: String,
    val file: String,
    val priority: Priority,
    val autoRetryMaxAttempts: Int,
    val status: Status = Status.QUEUED,
    val downloaded: Long = 0,
    /** -1 while unknown. */
    val total: Long = -1,
    val downloadedBytesPerSecond: Long = 0,
    val etaInMilliSeconds: Long = -1,
    val created: Long = System.currentTimeMillis(),
) {
    /** Percent done, or -1 while the total is unknown. */
    val progress: Int
        get() = if (total > 0) (downloaded * 100 / total).toInt() else if (status == Status.COMPLETED) 100 else -1
}

// Replacement for the Fetch download library (not served here): a download request.
package com.tonyodev.fetch2

enum class Priority { NORMAL, HIGH }

enum class NetworkType { ALL }

class Request(val url: String, val file: String) {
    /** Known when the request is made: the same url and file always give the same id. */
    val id: Int = url.hashCode() * 31 + file.hashCode()
    var priority = Priority.NORMAL
    /**
     * Ignored by this stub, which never waits for a matching network as Fetch does.
     */
    var networkType = NetworkType.ALL
    var autoRetryMaxAttempts = 0
}

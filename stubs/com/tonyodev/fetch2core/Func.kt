// Replacement for the Fetch download library (not served here): its callback and block types.
package com.tonyodev.fetch2core

fun interface Func<R> {
    fun call(result: R)
}

/** A part of a download; this replacement downloads each file whole, as one block. */
interface DownloadBlock

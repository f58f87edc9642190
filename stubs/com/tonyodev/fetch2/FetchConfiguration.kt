// Replacement for the Fetch download library (not served here): its configuration.
package com.tonyodev.fetch2

import android.content.Context

class FetchConfiguration private constructor(val context: Context, val concurrentLimit: Int) {
    class Builder(context: Context) {
        private val context = context.applicationContext
        private var concurrentLimit = 1

        fun setDownloadConcurrentLimit(limit: Int): Builder = apply { concurrentLimit = limit }

        fun build() = FetchConfiguration(context, concurrentLimit)
    }
}

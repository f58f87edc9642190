package com.cm.exomedia3

import android.content.res.Resources

/**
 * Converts dp to pixels with the system density, truncating; 10.dp at density 2.75 gives 27.
 */
val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

/*
 * Small helpers: a Spinner toggle that also dims a disabled spinner, and timestamp formatting that
 * TimeLocal uses for its default and toString.
 */
package com.dordetra.hello_kanjidic.utilities

import android.widget.Spinner
import java.text.SimpleDateFormat
import java.util.Date

private val TAG = "Utils"

fun Spinner.enable(enable: Boolean) {
    isEnabled = enable
    alpha = if (enable) 1f else 0.5f
}

fun timeLocal(
    ts: Long = System.currentTimeMillis(),
    format: String = "MM.dd.yy-HH:mm:ss"
): String {
    return SimpleDateFormat(format).format(
        Date(ts)
    )
}

package com.dordetra.hello_kanjidic.utilities

import android.util.Log
import android.view.View
import android.view.ViewTreeObserver

private val TAG = "ProgressUtils"

fun View.waitForLayout(f: () -> Unit) {
    val vto: ViewTreeObserver = viewTreeObserver

    vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener is removed before f runs, so f runs once even if it causes another
            // layout. A vto taken before the view was attached dies then, so the view's current
            // observer is used.
            if (viewTreeObserver.isAlive) {
                Log.d(TAG, "waitForLayout:complete")
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                f()
            }
        }
    })
}

fun View.show(show: Boolean) {
    Log.d(TAG, "show:" + show + ":"+ (getVisibility() == View.VISIBLE))
    // GONE, unlike INVISIBLE, also frees the view's layout space.
    visibility = if (show) View.VISIBLE else View.GONE
    invalidate()
}

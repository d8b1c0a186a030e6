package com.dordetra.hello_kanjidic.utilities

import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * ViewHolder is abstract, so holders in other packages, such as EngSearchFragment's, can subclass it.
 */
private val TAG = "ViewHolder"
private const val DOUBLE_CLICK_TIME = 300L

/**
 *  Attach extra data to Button
 *  called from getView (in KanjiAdapter)
 */
abstract class ViewHolder(
    open var kanji: String,
    open var position: Int,
    open var doubleClickListener: DoubleClickListener
) {
    /** When set, only clicks on items it holds are handled. */
    var validator: Set<String>? = null
    private var clickCount = 0

    /**
     * Counts the clicks within DOUBLE_CLICK_TIME, as EnlargeKanjiDialog does: one is a single
     * click, two a double click, more are ignored.
     */
    fun onClick(view: View) {
        if (validator?.contains(kanji) == false) return
        ++clickCount
        Handler(Looper.getMainLooper()).postDelayed({
            when (clickCount) {
                1 -> doubleClickListener.onSingleClick(view, this)
                2 -> doubleClickListener.onDoubleClick(view, this)
                else -> {}
            }
            clickCount = 0
        }, DOUBLE_CLICK_TIME)
    }
}

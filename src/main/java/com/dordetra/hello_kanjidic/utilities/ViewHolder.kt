package com.dordetra.hello_kanjidic.utilities

/**
 * ViewHolder is sealed, so only this package and module can subclass it, as KanjiViewHolder does.
 */
private val TAG = "ViewHolder"

/**
 *  Attach extra data to Button
 *  called from getView (in KanjiAdapter)
 */
sealed class ViewHolder(
    open var kanji: String,
    open var position: Int,
    open var doubleClickListener: DoubleClickListener
)

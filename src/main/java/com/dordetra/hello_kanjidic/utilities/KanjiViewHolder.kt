package com.dordetra.hello_kanjidic.utilities

/*
 ** Attach extra data to Button
 ** called from getView (in KanjiAdapter)
 */
internal class KanjiViewHolder(
    override var kanji: String,
    override var position: Int,
    override var doubleClickListener: DoubleClickListener,
    var defaultColor: Int,
    var imageId: Int?
) : ViewHolder(kanji, position, doubleClickListener)

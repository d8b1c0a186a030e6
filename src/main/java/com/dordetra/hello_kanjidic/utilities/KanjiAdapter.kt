package com.dordetra.hello_kanjidic.utilities

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import com.dordetra.hello_kanjidic.R

/*
called with following functions:
  indexedList - for list of kanji to show
  isSelectedKanji - for showing selected kanji
  buttonCreator - creates the button for an item
  buttonAlpha   - alpha for the button (default 1.0)
  buttonImageId - a resource Id to display as the button
  doubleClickListener - handed to each button's view holder
 */
class KanjiAdapter(
    val indexedList: (   // Needs to be lambda to ensure fresh list.
    ) -> List<String>,
    val isSelectedKanji: (
        kanji: String
    ) -> Boolean,
    val buttonCreator:
        (
        item: String
    ) -> Button,
    val buttonAlpha: (
        item: String
    ) -> Float = { 1f },
    val buttonImageId: ((
        kanji: String,
        isSelected: Boolean
    ) -> Int?)?,
    var doubleClickListener: DoubleClickListener

) : BaseAdapter() {

    private val TAG = "KanjiAdapter"
    private val SELECTED_COLOR = Color.parseColor("#ff00ff00")
    private val INDEX_COLOR = Color.parseColor("#ffff0000")

    // Only all-digit items count as index entries; an empty string does not match, because \d+
    // needs at least one digit.
    val isIndex = { kanji: String ->
        Regex("""^\d+$""").containsMatchIn(kanji)
    }

    //  ** Local copy of the kanji list, refreshed in notifyDataSetChanged

    private var localIndexedKanji: List<String> = indexedList()

    /*
      ** Reuses convertView when given; its KanjiViewHolder tag
      ** is refreshed when the position or kanji has changed.
     */
    override fun getView(
        pos: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val kanji = getItem(pos)
        val isSelected = isSelectedKanji(kanji)

        val btn = if (convertView == null) {
            val b = buttonCreator(kanji)
            // The new holder already holds this pos and kanji, so the refresh below runs only for
            // recycled buttons.
            b.tag = KanjiViewHolder(
                kanji,
                pos,
                doubleClickListener,
                b.textColors.defaultColor,
                buttonImageId?.invoke(kanji, isSelectedKanji(kanji))
            )
            b
        } else {
            convertView as Button
        }

        val holder = btn.tag as KanjiViewHolder

        //  ** if things change, reinitialize
        if (holder.position != pos || holder.kanji != kanji) {
            holder.position = pos
            holder.kanji = kanji
            btn.text = kanji
            btn.setBackgroundResource(R.drawable.border_bg)
        }
        // imageId is refreshed on every call, because the same button can show the same item
        // first selected and then not.
        holder.imageId = buttonImageId?.invoke(kanji, isSelected)

        //  ** Special case for index
        if (isIndex(kanji)) {
            // The color is set on every call because a recycled button keeps the previous item's
            // color and clickability.
            btn.setTextColor(INDEX_COLOR)
            btn.isClickable = false
        } else {
            btn.isClickable = true

            if (holder.imageId != null) {
                // The text is cleared so that only the drawable shows.
                btn.text = ""
                btn.setBackgroundResource(holder.imageId!!)
            } else {
                btn.text = kanji
                btn.setTextColor(
                    if (isSelected) SELECTED_COLOR else holder.defaultColor
                )
            }
        }

        //  ** alpha supplied by the caller
        btn.alpha = buttonAlpha(kanji)

        return btn
    }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    override fun getCount(): Int {
        // The count comes from the local copy, which changes only in notifyDataSetChanged.
        return localIndexedKanji.size
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     * data set.
     * @return The data at the specified position.
     */
    override fun getItem(position: Int): String {
        return localIndexedKanji[position]
    }

    // ** the id is the first code point of the item

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The id of the item at the specified position.
     */
    override fun getItemId(position: Int): Long {
        // Items that share a first code point share an id: "12" and "1" both give 49. An empty
        // item throws.
        return localIndexedKanji[position].codePointAt(0).toLong()
    }

    /*
      ** Special case - indexedList is a lambda which belongs to instantiating object
      ** we need an updated list from it
    */
    override fun notifyDataSetChanged() {
        // The list is swapped before super so that observers calling getCount or getItem see the
        // new list.
        localIndexedKanji = indexedList()
        super.notifyDataSetChanged()
    }
}

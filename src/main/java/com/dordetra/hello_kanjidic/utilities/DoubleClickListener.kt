package com.dordetra.hello_kanjidic.utilities

import android.view.View

/** An interface used to handle single- and double-click events.
 * */
interface DoubleClickListener {
    /**
     * Both callbacks receive the clicked view together with its ViewHolder.
     */
    fun onSingleClick(view: View, vh: ViewHolder)
    fun onDoubleClick(view: View, vh: ViewHolder)
}

/*
 * A LiveData of (number, message) pairs that re-sends SELECTABLE_CHANGED with 0 on each activation
 * once KanjiSelectionFilter is initialized, so new observers receive the current state.
 */
package com.dordetra.hello_kanjidic.utilities

import android.util.Log
import androidx.lifecycle.LiveData
import com.dordetra.hello_kanjidic.kanji_utils.KanjiSelectionFilter

class ChangeObserver(private val observerTag: String) : LiveData<Pair<Int, String>>() {
    private val TAG = "ChangeObserver"
    private var isActive = false

    override fun onActive() {
        Log.d(TAG, "$observerTag:state to onActive")
        isActive = true
        if (KanjiSelectionFilter.isInitialized()) {
            setValue(Pair(0, SELECTABLE_CHANGED))
        }
    }

    override fun onInactive() {
        Log.d(TAG, "$observerTag:state to onInactive")
        isActive = false
    }

    /**
     * Made public so other code can push messages; as with LiveData.setValue, it must be called on
     * the main thread.
     */
    public override fun setValue(value: Pair<Int, String>) {
        super.setValue(value)
        Log.d(TAG, "$observerTag:setValue($value)")
    }
}

/*
 * Keeps the kanji screen in step with the shared selection filter by subscribing to the filter's
 * change broadcasts. A SELECTABLE_CHANGED broadcast rebuilds one snapshot (sorted grid, selected
 * set, stroke ranges) into currentKanjiInfo. A SELECTED_CHANGED broadcast is passed on through
 * kanjiChanged with its payload, and RESET raises selectableReset. Both LiveData live in the
 * companion, so every instance shares them and they outlive any one view model.
 */
package com.dordetra.hello_kanjidic.ui.kanji

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dordetra.hello_kanjidic.kanji_utils.KanjiInfo
import com.dordetra.hello_kanjidic.kanji_utils.KanjiSelectionFilter
import com.dordetra.hello_kanjidic.utilities.ChangeObserver
import com.dordetra.hello_kanjidic.utilities.ChangedListeners
import com.dordetra.hello_kanjidic.utilities.RESET
import com.dordetra.hello_kanjidic.utilities.SELECTABLE_CHANGED
import com.dordetra.hello_kanjidic.utilities.SELECTED_CHANGED

class KanjiViewModel : ViewModel() {
    private val TAG = "KanjiViewModel"

    val kanjiChanged = ChangeObserver(TAG)

    init {
        // A screen created after the load shows the filter's state at once.
        if (KanjiSelectionFilter.isInitialized()) currentKanjiInfo.value = filterState()

        // Each listener is registered under TAG with the event it answers, so every view model
        // instance adds its own three listeners.
        ChangedListeners.changedListener.add(TAG, SELECTABLE_CHANGED) {
            Log.d(TAG, "received SELECTABLE_CHANGED:$it")
            currentKanjiInfo.value = filterState()
        }
        ChangedListeners.changedListener.add(TAG, SELECTED_CHANGED) {
            kanjiChanged.setValue(Pair(it, SELECTED_CHANGED))
        }
        ChangedListeners.changedListener.add(TAG, RESET) {
            selectableReset.value = true
        }
    }

    /**
     * Reads kanjiSelectionFilter directly, so it needs a loaded filter. The init block checks
     * isInitialized before its call.
     */
    private fun filterState() = KanjiSelectionFilter.kanjiSelectionFilter.run {
        KanjiFragment.CurrentKanjiInfo(
            KanjiInfo.initialize().kanjiIndexedSort(selectableKanji, selectedKanji),
            selectedKanji,
            minMaxScRange,
            getCurrentScRange(),
            getUserSelectedScRange()
        )
    }

    companion object {
        /** Holds an empty grid until the dictionary has loaded. */
        val currentKanjiInfo = MutableLiveData(
            KanjiFragment.CurrentKanjiInfo(listOf(), setOf(), 0..0, 0..0, null)
        )
        /**
         * Only ever set to true in this class, so an observer sees true after any reset.
         */
        val selectableReset = MutableLiveData(false)
    }
}

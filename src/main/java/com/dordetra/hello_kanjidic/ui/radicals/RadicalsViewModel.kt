/*
 * Keeps the radicals screen in step with the shared KanjiSelectionFilter. Creating the view model
 * registers two handlers under its tag. On SELECTABLE_CHANGED, one copies the filter's selected,
 * selectable, intersection and union radical sets into currentRadInfo. On START_PROGRESS, the
 * other forwards the event's payload to radicalsChanged, paired with START_PROGRESS. Because
 * currentRadInfo sits in the companion, every instance shares it and it outlives any single view
 * model.
 */
package com.dordetra.hello_kanjidic.ui.radicals

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dordetra.hello_kanjidic.kanji_utils.KanjiSelectionFilter
import com.dordetra.hello_kanjidic.utilities.ChangeObserver
import com.dordetra.hello_kanjidic.utilities.ChangedListeners
import com.dordetra.hello_kanjidic.utilities.SELECTABLE_CHANGED
import com.dordetra.hello_kanjidic.utilities.START_PROGRESS

class RadicalsViewModel : ViewModel() {
    private val TAG = "RadicalsViewModel"

    val radicalsChanged = ChangeObserver(TAG)

    init {
        // Register callbacks
        ChangedListeners.changedListener.add(TAG, SELECTABLE_CHANGED) {
            Log.d(TAG, "sent SELECTABLE_CHANGED:$it")
            val kanjiSelectionFilter = KanjiSelectionFilter.kanjiSelectionFilter
            // Setting value, not postValue, means this callback must run on the main thread. The
            // four sets are read from the filter at the moment the event arrives.
            currentRadInfo.value = RadicalsFragment.CurrentRadInfo(
                kanjiSelectionFilter.selectedRadicals,
                kanjiSelectionFilter.selectableRadicals,
                kanjiSelectionFilter.selectedKanjiRadicalsIntersection,
                kanjiSelectionFilter.selectedKanjiRadicalsUnion
            )
        }

        ChangedListeners.changedListener.add(TAG, START_PROGRESS)  {
            Log.d(TAG, "sent START_PROGRESS:$it")

            // Pairing the payload with the event id lets observers of radicalsChanged tell which
            // event produced the value.
            radicalsChanged.setValue(Pair(it, START_PROGRESS))
        }
    }


    companion object {
        /**
         * Built once, when the companion is first used. The handler on SELECTABLE_CHANGED replaces
         * this value later.
         */
        var currentRadInfo: MutableLiveData<RadicalsFragment.CurrentRadInfo> = MutableLiveData(
            // Empty while the filter is still loading; its first change fills it.
            if (KanjiSelectionFilter.needsInit) RadicalsFragment.CurrentRadInfo(setOf(), setOf(), setOf(), setOf()) else
            RadicalsFragment.CurrentRadInfo(
            KanjiSelectionFilter.kanjiSelectionFilter.selectedRadicals,
            KanjiSelectionFilter.kanjiSelectionFilter.selectableRadicals,
            KanjiSelectionFilter.kanjiSelectionFilter.selectedKanjiRadicalsIntersection,
            KanjiSelectionFilter.kanjiSelectionFilter.selectedKanjiRadicalsUnion
            )
        )
    }
}

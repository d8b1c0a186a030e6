/*
 * Keeps the English search screen's kanji selections and sorted kanji list in LiveData held in the
 * companion object, so every instance and every observer shares one copy. On creation it fills
 * them from KanjiSelectionFilter when that filter is ready. It then registers under TAG for three
 * change events. A selectable change re-reads both selections and re-sorts the kanji, while
 * selected-change and reset events only raise boolean flags for observers to act on.
 */
package com.dordetra.hello_kanjidic.ui.eng_search

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dordetra.hello_kanjidic.kanji_utils.KanjiInfo
import com.dordetra.hello_kanjidic.kanji_utils.KanjiSelectionFilter
import com.dordetra.hello_kanjidic.ui.kanji.Kanji
import com.dordetra.hello_kanjidic.utilities.ChangeObserver
import com.dordetra.hello_kanjidic.utilities.ChangedListeners
import com.dordetra.hello_kanjidic.utilities.RESET
import com.dordetra.hello_kanjidic.utilities.SELECTABLE_CHANGED
import com.dordetra.hello_kanjidic.utilities.SELECTED_CHANGED

private const val TAG = "EngSearchViewModel"

class EngSearchViewModel : ViewModel() {
    /**
     * Because these values live in the companion, they outlive any single ViewModel and are shared
     * by all of them.
     */
    companion object {
        var sortedChangedKanji = MutableLiveData<List<Kanji>>(listOf())
        val selectedByHeisig =
            MutableLiveData<Pair<String, Set<Kanji>>>(Pair("", setOf()))
        val selectedByMeaning =
            MutableLiveData<Pair<String, Set<Kanji>>>(Pair("", setOf()))

        var selectableReset = MutableLiveData(false)
        var selectedChanged = MutableLiveData(false)
    }

    private val kanjiChanged = ChangeObserver(TAG)

    init {
        val info = KanjiInfo.initialize()
        // Before the filter is initialized, the selections and the list keep their empty defaults.
        if (KanjiSelectionFilter.isInitialized()) {
            selectedByHeisig.value = KanjiSelectionFilter.kanjiSelectionFilter.selectedByHeisig
            selectedByMeaning.value = KanjiSelectionFilter.kanjiSelectionFilter.selectedByMeaning
            sortedChangedKanji.value =
                info.kanjiSort(
                    KanjiSelectionFilter.kanjiSelectionFilter.selectableKanji,
                    KanjiSelectionFilter.kanjiSelectionFilter.selectedKanji
                )
        }

        // LiveData.setValue must run on the main thread, so this event has to be delivered there.
        ChangedListeners.changedListener.add(TAG, SELECTABLE_CHANGED) { serial : Int ->
            Log.d(TAG, "received SELECTION_CHANGED:$serial")
            selectedByHeisig.setValue(KanjiSelectionFilter.kanjiSelectionFilter.selectedByHeisig)

            selectedByMeaning.setValue(KanjiSelectionFilter.kanjiSelectionFilter.selectedByMeaning)

            sortedChangedKanji.setValue(
                info.kanjiSort(
                    KanjiSelectionFilter.kanjiSelectionFilter.selectableKanji,
                    KanjiSelectionFilter.kanjiSelectionFilter.selectedKanji
                )
            )
        }

        ChangedListeners.changedListener.add(TAG, SELECTED_CHANGED) { serial : Int ->
            Log.d(TAG, "received SELECTED_CHANGED:$serial")
            // Setting true again still notifies observers, since LiveData dispatches every
            // setValue even when the value is unchanged.
            selectedChanged.value = true
        }

        ChangedListeners.changedListener.add(TAG, RESET) { serial : Int ->
            Log.d(TAG, "received RESET:$serial")
            selectableReset.value = true
        }
    }
}

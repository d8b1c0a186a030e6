package com.dordetra.hello_kanjidic

import android.content.Context
import android.widget.Button
import com.dordetra.hello_kanjidic.kanji_utils.KanjiSelectionFilter

/**
 * Each screen's button shows its name with the counts of its part of the filter: selected and
 * selectable kanji, selected and selectable radicals, selectable kanji with a meaning and with a
 * Heisig keyword. Before the dictionary has loaded the buttons keep their plain names.
 */
fun updateInfoButtons(context: Context, kanjiInfoButton: Button, radInfoButton: Button, englishInfoButton: Button) {
    if (!KanjiSelectionFilter.isInitialized()) return
    KanjiSelectionFilter.kanjiSelectionFilter.run {
        val (selectedKanji, selectableKanji) = getKanjiSelectionInfo()
        kanjiInfoButton.text = context.getString(R.string.kanji_info_str, selectedKanji, selectableKanji)
        val (selectedRads, selectableRads) = getRadSelectionInfo()
        radInfoButton.text = context.getString(R.string.rad_info_str, selectedRads, selectableRads)
        englishInfoButton.text = context.getString(
            R.string.eng_info_str, selectableWithMeaning.size, selectableWithHeisig.size)
    }
}

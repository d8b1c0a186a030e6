@file:JvmName("KanjiFragmentKt")

package com.dordetra.hello_kanjidic.ui.kanji

import com.dordetra.hello_kanjidic.kanji_utils.EnglishInfo
import com.dordetra.hello_kanjidic.kanji_utils.HeisigInfo
import com.dordetra.hello_kanjidic.kanji_utils.KanjiInfo
import com.dordetra.hello_kanjidic.kanji_utils.KanjiSelectionFilter
import com.dordetra.hello_kanjidic.kanji_utils.RadInfo
import com.dordetra.hello_kanjidic.kanji_utils.getYomi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Loads each part of the dictionary in turn and reports its result to the status dialog. The last
 * report is marked done only when every part has loaded; a failed part ends the load.
 */
fun loadKanjiInfo(cb: KanjiFragment.StatusCB) {
    listOf(
        { HeisigInfo.initialize().initResults },
        { RadInfo.initialize().initResults },
        { EnglishInfo.initialize().initResults },
        { KanjiInfo.initialize().initResults },
        { KanjiSelectionFilter.initialize() }
    ).forEach { load ->
        val (loaded, message) = load()
        cb.statusCB(false to message)
        if (!loaded) return
    }
    cb.statusCB(true to "Dictionary ready.")
    // The filter's own notifications were held back while it was being built.
    KanjiSelectionFilter.kanjiSelectionFilter.selectableChangedNotifier()
}

/** Adds the message to the status dialog; done enables its Continue button. */
fun updateStatus(statusCB: KanjiFragment.StatusCB, message: String, done: Boolean) {
    statusCB.messQue.add(message)
    statusCB.statusTv.text = statusCB.messQue.joinToString("\n")
    if (done) {
        statusCB.positiveButton.isEnabled = true
        statusCB.positiveButton.alpha = 1f
    }
}

/** Fills the top reading selector, then shows its choices in the reading spinner. */
fun updateYomiSelection(fragment: KanjiFragment) {
    getYomi(fragment.yomiStack.last())
    MainScope().launch { fragment.updateYomiSpinner() }
}

/** The grid's alpha for an item: kanji outside Jōyō are dimmed, as in EnlargeKanjiDialog. */
fun kanjiLabel(kanji: String): Float =
    if (KanjiInfo.initialize().allKanjiMap[kanji]?.isJoyouKanji == false) 0.5f else 1f

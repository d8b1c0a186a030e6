/*
 * Shows one kanji enlarged in a dialog, with arrows that step through the selectable kanji in the
 * order given by kanjiSort, plus the formatted definition of the one shown. onCreate finds the
 * starting position, then onCreateDialog binds the views and draws the first kanji; showView
 * redraws after every move or change. currentIndex is shared by the arrows and showView. A single
 * tap on the large kanji toggles its selection and a double tap copies it, counted through the
 * view's tag.
 */
package com.dordetra.hello_kanjidic.ui.kanji

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

import com.dordetra.hello_kanjidic.Fonts
import com.dordetra.hello_kanjidic.R
import com.dordetra.hello_kanjidic.uiThemeIsDark
import com.dordetra.hello_kanjidic.kanji_utils.KanjiInfo
import com.dordetra.hello_kanjidic.kanji_utils.KanjiSelectionFilter
import com.dordetra.hello_kanjidic.utilities.copyToClipboard

class EnlargeKanjiDialog () : DialogFragment() {
    // The char is kept in the arguments, because the framework recreates a shown dialog, after a
    // rotation for example, through the constructor without parameters.
    constructor(initialChar: String) : this() { arguments = bundleOf("initialChar" to initialChar) }
    private lateinit var showLeft: ImageButton
    private lateinit var showRight: ImageButton
    private lateinit var displayedInfo: AppCompatTextView
    private lateinit var enlargeTextview: AppCompatTextView

    private val kanjiInfo = KanjiInfo.initialize()
    private val kanjiSelectionFilter get() = KanjiSelectionFilter.kanjiSelectionFilter
    private val NON_JOYU_ALPHA = 0.5f
    private var SELECTED_COLOR = 0
    private var defaultTextColor = 0
    /**
     * Built once, on first use in onCreate, which comes after the needsInit check, so the filter
     * is read only once it is ready.
     */
    private val selectableKanji by lazy { kanjiInfo.kanjiSort(
        kanjiSelectionFilter.selectableKanji,
        kanjiSelectionFilter.selectedKanji ) }

    private var currentIndex = 0
    // Start at the position of the requested kanji.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // In a new process the dictionary is loading again, so a restored dialog closes.
        if (KanjiSelectionFilter.needsInit) { showsDialog = false; return dismiss() }
        val initialChar = requireArguments().getString("initialChar")
        // Linear search: if the char sits at position 3, the loop stops with currentIndex 3; if it
        // is absent, the index passes lastIndex and the exception is thrown. An empty list fails
        // on the first read instead.
        while (selectableKanji[currentIndex].char != initialChar)
            if (++currentIndex > selectableKanji.lastIndex)
                throw RuntimeException("EnlargeKanjiDialog: character \"${initialChar}\" not found.")
    }
    private fun getCurrentKanjiStr()  = selectableKanji[currentIndex].char

    private fun enable(button: ImageButton, enabled: Boolean) {
        // INVISIBLE keeps the button's space, so the layout does not shift at either end of the
        // list.
        button.visibility = if (enabled) View.VISIBLE else View.INVISIBLE
        button.isEnabled = enabled
    }

    private fun showView() {
        // Every char in selectableKanji must be a key of allKanjiMap, or this throws.
        val kanji = kanjiInfo.allKanjiMap[getCurrentKanjiStr()]!!
        enlargeTextview.typeface = Fonts.kanjiFont
        enlargeTextview.text = getCurrentKanjiStr()
        enlargeTextview.setTextColor(
            if (kanjiSelectionFilter.selectedKanji.contains(kanji)) SELECTED_COLOR
            else defaultTextColor)
        // Kanji outside the Jōyō grades are drawn at half opacity.
        enlargeTextview.alpha = if (kanji.isJoyouKanji) 1f else NON_JOYU_ALPHA
        enable(showLeft, currentIndex > 0)
        enable(showRight, currentIndex < selectableKanji.lastIndex)
        displayedInfo.text = kanjiSelectionFilter.kanjiDefFormatted(requireContext(), getCurrentKanjiStr())
    }
    private fun showEnlargedKanji(view: View) {
        // Moves by one. The arrow at each end is disabled, which keeps the index within
        // 0..lastIndex.
        currentIndex = if (view.id == R.id.enlarge_next) ++ currentIndex else -- currentIndex
        showView()
    }
    private val DOUBLE_CLICK_TIME = 300L
    // Clicks seen within the double click window, kept in the view's tag.
    private var clickCount: Int
        get() = enlargeTextview.tag as Int
        set(count) {
            enlargeTextview.tag = count
        }
    /**
     * Each tap adds one and posts a check 300 ms later. For taps at 0 and 100 ms, the first check
     * sees 2, copies and resets to 0, and the second sees 0 and does nothing. One tap toggles;
     * three or more do nothing.
     */
    private fun tvOnClick(v: View) {
        val s = (v as TextView).text.toString()
        // Taken now: the dialog may be closed before the check below runs.
        val hostActivity = requireActivity()
        ++ clickCount
        Handler(Looper.getMainLooper()).postDelayed({
            when (clickCount) {
                1 -> {
                    kanjiSelectionFilter.toggleSelectedKanji(s)
                    // The dialog may have been closed during the delay, so it is redrawn only
                    // while it is still added.
                    if (isAdded) showView()
                }
                2  -> hostActivity.copyToClipboard( s) // Double Click
                else -> { }
            }
            clickCount = 0
        }, DOUBLE_CLICK_TIME)
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val v = layoutInflater.inflate(R.layout.enlarge_kanji, null)
        showLeft = v.findViewById(R.id.enlarge_previous)
        showRight = v.findViewById(R.id.enlarge_next)
        displayedInfo = v.findViewById(R.id.displayed_info)
        enlargeTextview = v.findViewById(R.id.enlarge_textview)
        enlargeTextview.setOnClickListener { tvOnClick(it)   }
        // Must be set before any tap, because the getter casts the tag to Int.
        enlargeTextview.tag = 0
        displayedInfo.setTextColor(ContextCompat.getColor(requireContext(),
            if (uiThemeIsDark) R.color.white else R.color.black))
        // Read after the theme colour is set, so an unselected kanji matches the info text.
        defaultTextColor = displayedInfo.textColors.defaultColor
        SELECTED_COLOR = ContextCompat.getColor(requireContext(), R.color.selectedColor)

        enable(showLeft, currentIndex > 0)
        enable(showRight, currentIndex < selectableKanji.lastIndex)

        showLeft.setOnClickListener { showEnlargedKanji(it) }
        showRight.setOnClickListener { showEnlargedKanji(it) }

        showView()
        return AlertDialog.Builder(requireContext())
            .setView(v)
            .setPositiveButton(getString(R.string.done)) { dialog, _ -> dialog.dismiss() }
            .create().apply {
                // Only the done button or back closes the dialog.
                setCanceledOnTouchOutside(false)
            }
    }
}

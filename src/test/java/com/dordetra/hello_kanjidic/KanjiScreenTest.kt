/*
 * Drives the kanji screen through MainActivity as a user would: grid taps and double taps, the
 * search field, the stroke-count switch and spinners, the reading spinner, and the enlarge dialog.
 * The filter updates on background threads, so each change is followed by waitFor polling the
 * grid. shown drops the all-digit header entries so only kanji are compared, and whole is the
 * current category's full kanji set.
 */
package com.dordetra.hello_kanjidic

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class KanjiScreenTest : AppTest() {
    private val grid = R.id.kanji_selector_grid
    private val clipboard get() = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    private fun shown() = items(grid).filter { !it.all(Char::isDigit) }.toSet()
    private fun whole() = filter.kanjiInfo.selectedCategoryKanjiMap.keys

    /**
     * Waits for the entry first, because spinner contents are filled after earlier filter updates.
     */
    private fun choose(spinnerId: Int, item: String) {
        val spinner = view<Spinner>(spinnerId)
        waitFor("$item in the spinner") { items(spinnerId).contains(item) }
        spinner.setSelection(items(spinnerId).indexOf(item))
        idle()
    }

    @Test
    fun tapSelectsAndUnselectsDoubleTapCopies() {
        launch()
        click(grid, "休")
        // A selected kanji moves to the front of the grid under its own header. Unselecting it
        // puts 一 first again.
        waitFor("休 first") { items(grid).take(2) == listOf("6", "休") }
        assertEquals(Color.GREEN, (cell(grid, "休") as Button).currentTextColor)
        click(grid, "休")
        waitFor("休 back in place") { items(grid).take(2) == listOf("1", "一") }
        assertTrue(filter.selectedKanji.isEmpty())

        // Two taps inside the double-click time copy the kanji and leave the selection unchanged.
        click(grid, "人", times = 2)
        assertEquals("人", clipboard.primaryClip!!.getItemAt(0).text)
        assertTrue(filter.selectedKanji.isEmpty())
    }

    @Test
    fun searchFieldSelectsTheKanjiInItsTextAndKeepsTheText() {
        launch()
        val search = view<EditText>(R.id.kanji_search_text)
        search.setText("abc")
        view<View>(R.id.kanji_search_button).performClick()
        afterClicks()
        assertTrue(filter.selectedKanji.isEmpty())

        // Only the kanji in the text are selected; と and ! are ignored.
        search.setText("一と人!")
        view<View>(R.id.kanji_search_button).performClick()
        waitFor("一 and 人 selected") { filter.selectedKanji == kanji("一人") }
        // The keyboard search action works like the button, and the selection grows rather than
        // being replaced.
        search.setText("休")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("休 selected") { filter.selectedKanji == kanji("一人休") }

        // The search text survives recreation, and so does an emptied field after clear.
        controller.recreate()
        assertEquals("休", view<EditText>(R.id.kanji_search_text).text.toString())
        view<View>(R.id.kanji_search_clear).performClick()
        assertEquals("", view<EditText>(R.id.kanji_search_text).text.toString())
        controller.recreate()
        assertEquals("", view<EditText>(R.id.kanji_search_text).text.toString())
    }

    @Test
    fun strokeCountRangeLimitsTheSelectableKanji() {
        launch()
        // 朝 is selected first so the range checks can show it stays visible outside every range.
        filter.selectKanji(kanji("朝"))
        val switch = view<SwitchCompat>(R.id.stroke_count_enable)
        assertFalse(view<Spinner>(R.id.min_strokecount).isEnabled)
        switch.performClick()
        waitFor("spinners enabled") { view<Spinner>(R.id.min_strokecount).isEnabled }
        // Expected grid for a range: the category's kanji with those stroke counts, plus the
        // selected 朝.
        fun strokes(range: IntRange) = whole().filter { kanji(it).first().strokeCount in range }.toSet() + "朝"
        choose(R.id.min_strokecount, "  2")
        waitFor("2 strokes or more") { shown() == strokes(2..12) }
        choose(R.id.max_strokecount, "  4")
        waitFor("2 to 4 strokes and 朝") { shown() == strokes(2..4) }
        assertEquals(setOf("二", "九", "十", "人", "三", "口", "千", "上", "下", "川", "日", "月", "中", "五", "心", "朝"), shown())

        // A minimum above the current maximum of 4 pulls the maximum up to 5.
        choose(R.id.min_strokecount, "  5")
        waitFor("max pulled up to min") { view<Spinner>(R.id.max_strokecount).selectedItem == "  5" && shown() == strokes(5..5) }

        // Switching off drops the range, so the whole category returns.
        switch.performClick()
        waitFor("the whole range") { shown() == whole() }
    }

    @Test
    fun readingSpinnerNarrowsStepByStepAndGoesBack() {
        launch()
        assertEquals(listOf("Kun", "Mixed", "On"), items(R.id.yomi_spinner).drop(1))
        choose(R.id.yomi_spinner, "Kun")
        choose(R.id.yomi_spinner, "あ")
        // Same narrowing as getYomi gives in KanjiRulesTest: あ, then あき.
        waitFor("kun readings in あ") { shown() == setOf("明", "上", "朝", "爽", "中") }
        choose(R.id.yomi_spinner, "あき")
        waitFor("kun readings in あき") { shown() == setOf("明", "爽") }

        // Back undoes one step; from a single step it removes the reading filter altogether, as
        // the On case below shows.
        view<View>(R.id.yomi_back).performClick()
        waitFor("back to あ") { shown() == setOf("明", "上", "朝", "爽", "中") }
        view<View>(R.id.yomi_reset).performClick()
        waitFor("reset") { shown() == whole() }
        choose(R.id.yomi_spinner, "On")
        choose(R.id.yomi_spinner, "キ")
        waitFor("on readings in キ") { shown() == setOf("九", "休") }
        view<View>(R.id.yomi_back).performClick()
        waitFor("no reading filter") { shown() == whole() }
    }

    @Test
    fun longPressEnlargesAndStepsThroughTheSelectableKanji() {
        launch()
        cell(grid, "一").performLongClick()
        idle()
        // The enlarge dialog must still be showing after the activity is recreated.
        controller.recreate()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val large = dialog.findViewById<TextView>(R.id.enlarge_textview)!!
        val previous = dialog.findViewById<View>(R.id.enlarge_previous)!!
        val next = dialog.findViewById<View>(R.id.enlarge_next)!!
        assertEquals("一", large.text.toString())
        val info = dialog.findViewById<TextView>(R.id.displayed_info)!!.text.toString()
        for (part in listOf("Strokes: 1", "イチ", "one, one radical (no.1)", "Heisig: one", "Radicals: [一]"))
            assertTrue(info, info.contains(part))
        // At the first selectable kanji there is no previous one, so that arrow is hidden.
        assertEquals(View.INVISIBLE, previous.visibility)

        next.performClick()
        assertEquals("九", large.text.toString())
        assertEquals(View.VISIBLE, previous.visibility)
        // In the dialog, a single tap selects the shown kanji, and a double tap copies it without
        // changing the selection.
        large.performClick()
        afterClicks()
        assertEquals(kanji("九"), filter.selectedKanji)
        large.performClick()
        large.performClick()
        afterClicks()
        assertEquals("九", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(kanji("九"), filter.selectedKanji)

        // Steps until next hides at the last selectable kanji; 100 is only an upper bound on the
        // steps.
        repeat(100) { if (next.visibility == View.VISIBLE) next.performClick() }
        assertEquals("陽", large.text.toString())
        // The tap on 陽 is counted, and it has joined the selection once the dialog is closed and
        // the click time has passed.
        large.performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        afterClicks()
        assertEquals(kanji("九陽"), filter.selectedKanji)

        cell(grid, "一").performLongClick()
        idle()
        // Saves state with the dialog open and restarts as a new process. The app must come back
        // with a working grid.
        restart(state = Bundle().also { controller.saveInstanceState(it) })
        assertTrue(items(grid).contains("一") && !activity.isFinishing)
    }
}

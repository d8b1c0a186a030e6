/*
 * Robolectric tests for the Radicals and English screens, the list of selectable kanji, the bottom
 * screen buttons and RadInfo sorting. Each screen is opened with its button. Filters then change
 * through UI clicks, search fields or direct `filter` calls. Results show up asynchronously, so
 * most checks poll with `waitFor` rather than asserting straight away. `selectable` reads the
 * filter's current result as a set, while `listed` reads what the list adapter actually holds.
 * Comparing the two shows that the list follows the filter. `search` and `suggest` are the two
 * ways a meaning or keyword query enters a search field.
 */
package com.dordetra.hello_kanjidic

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import com.dordetra.hello_kanjidic.kanji_utils.RadInfo
import com.dordetra.hello_kanjidic.ui.kanji.Kanji
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class RadicalsAndEnglishTest : AppTest() {
    private val radicals = R.id.rad_selecteor_grid
    /**
     * This is a Set, so the filter's order is ignored; `listed` keeps the adapter's order.
     */
    private val selectable get() = filter.selectableKanji.map { it.char }.toSet()

    private fun open(button: Int) {
        view<Button>(button).performClick()
        idle()
    }

    /**
     * The drawable resource the cell's background was created from tells the selected radical
     * image apart from the unselected one.
     */
    private fun background(item: String, grid: Int = radicals) = shadowOf(cell(grid, item).background).createdFromResId

    /**
     * Reads characters straight from the adapter, so rows that are not laid out are counted too.
     */
    private fun listed() = view<ListView>(R.id.selectable_kanji_list).adapter.let { a ->
        (0 until a.count).map { (a.getItem(it) as Kanji).char }
    }

    private fun search(field: Int, button: Int, text: String) {
        view<AutoCompleteTextView>(field).setText(text)
        view<View>(button).performClick()
        idle()
    }

    /**
     * Calls the field's item-click listener directly, as if a dropdown suggestion were tapped; the
     * word travels only in the TextView passed as the clicked view, and position and id are 0.
     */
    private fun suggest(field: Int, word: String) {
        view<AutoCompleteTextView>(field).onItemClickListener
            .onItemClick(null, TextView(activity).apply { text = word }, 0, 0)
        idle()
    }

    @Test
    fun radicalsNarrowTheKanjiAndShowTheirImages() {
        launch()
        open(R.id.rad_info_btn)
        // The grid interleaves stroke-count headers with the radicals of that count, for example
        // "1" followed by 一丨ノ亅, then "2" followed by 二人⺅….
        assertEquals(listOf("1", "一", "丨", "ノ", "亅", "2", "二", "人", "⺅", "儿", "十", "九", "卜", "匕",
            "3", "口", "大", "川", "氵", "⺌", "⺾", "⻏", "⻖", "4", "日", "月", "木", "心", "⺹", "勿", "爻",
            "5", "田", "目", "白", "生", "世", "6", "竹", "自", "并"), items(radicals))
        assertEquals(R.drawable.u2e85_gothic_dark_unsel, background("⺅"))
        assertEquals(View.GONE, view<View>(R.id.selected_kanji_grid).visibility)

        click(radicals, "⺅")
        waitFor("kanji with ⺅") { selectable == setOf("休", "体", "何", "花") }
        // Once ⺅ is selected it moves to its own "2" group at the front. Only radicals that still
        // occur with the remaining kanji follow, so "2" appears a second time, heading 匕.
        waitFor("⺅ first") { items(radicals) == listOf("2", "⺅", "1", "一", "亅", "2", "匕", "3", "口", "⺾", "4", "木") }
        assertEquals(R.drawable.u2e85_gothic_sel, background("⺅"))
        click(radicals, "木")
        // A second radical narrows the result to kanji holding both; clicking 木 again on the next
        // line removes it and restores the four.
        waitFor("kanji with ⺅ and 木") { selectable == setOf("休", "体") }
        click(radicals, "木")
        waitFor("木 unselected") { selectable == setOf("休", "体", "何", "花") }

        filter.selectKanji(kanji("休体"))
        // For 休 and 体, the radicals both share (⺅, 木) come first under their headers, then 一,
        // which only 体 has; text colour marks 木 green and 一 not.
        waitFor("their radicals") { items(R.id.selected_kanji_grid) == listOf("2", "⺅", "4", "木", "1", "一") }
        assertEquals(View.VISIBLE, view<View>(R.id.selected_kanji_grid).visibility)
        assertEquals(Color.GREEN, (cell(R.id.selected_kanji_grid, "木") as Button).currentTextColor)
        assertTrue(Color.GREEN != (cell(R.id.selected_kanji_grid, "一") as Button).currentTextColor)
        filter.toggleSelectedKanji("体")
        waitFor("the radicals of 休") { items(R.id.selected_kanji_grid) == listOf("2", "⺅", "4", "木") }
        assertEquals(R.drawable.u2e85_gothic_sel, background("⺅", R.id.selected_kanji_grid))
        filter.toggleSelectedKanji("明")
        // Once no radical is common to both 休 and 明, the grid falls back to plain stroke order,
        // and ⺅ gets the unselected image even though it is still a selected radical.
        waitFor("none shared") { items(R.id.selected_kanji_grid) == listOf("2", "⺅", "4", "日", "月", "木") }
        assertEquals(R.drawable.u2e85_gothic_dark_unsel, background("⺅", R.id.selected_kanji_grid))
    }

    @Test
    fun meaningSearchTakesTextPatternsOrASuggestion() {
        launch()
        open(R.id.english_info_btn)
        val field = R.id.meaning_search_text
        val words = view<AutoCompleteTextView>(field).adapter.let { a -> (0 until a.count).map { a.getItem(it) } }
        assertTrue(words.containsAll(listOf("bright", "light", "one", "oneself", "river", "three")))

        // 42 is the full number of kanji in this data, so clearing must bring both the filter
        // result and the list back to that count.
        val clear = { view<View>(R.id.meaning_search_clear).performClick(); waitFor("cleared") { selectable.size == 42 && listed().size == 42 } }
        // Plain text matches anywhere inside a meaning, so "igh" finds light (光) and bright (明).
        search(field, R.id.meaning_search_button, "igh")
        waitFor("light and bright") { selectable == setOf("明", "光") && listed().toSet() == selectable }
        clear()
        // With a regex anchor, only meanings that start with "th" match.
        search(field, R.id.meaning_search_button, "^th")
        waitFor("three, think, thousand") { selectable == setOf("三", "思", "千") }
        clear()
        // A suggestion matches the whole word, so "one" selects 一 but not the kanji for "oneself".
        suggest(field, "one")
        waitFor("one exactly") { selectable == setOf("一") }

        search(field, R.id.meaning_search_button, "zzz")
        assertEquals("zzz: No matches found", ShadowToast.getTextOfLatestToast())
        search(field, R.id.meaning_search_button, "(")
        assertEquals("search failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals("one" to kanji("一"), filter.selectedByMeaning)

        view<View>(R.id.meaning_search_clear).performClick()
        waitFor("no meaning filter") { filter.selectedByMeaning.second.isEmpty() && selectable.size == 42 }
        assertEquals("", view<TextView>(field).text.toString())
    }

    @Test
    fun heisigSearchWorksTheSameWithKeywords() {
        launch()
        open(R.id.english_info_btn)
        val field = R.id.heisig_search_text
        val keywords = view<AutoCompleteTextView>(field).adapter.let { a -> (0 until a.count).map { a.getItem(it) } }
        // The keyword adapter offers 24 Heisig keywords from this data.
        assertEquals(24, keywords.size)

        val clear = { view<View>(R.id.heisig_search_clear).performClick(); waitFor("cleared") { selectable.size == 42 && listed().size == 42 } }
        // "th" anywhere in a keyword matches three, thousand, month and mouth.
        search(field, R.id.heisig_search_button, "th")
        waitFor("three, thousand, month, mouth") { selectable == setOf("三", "千", "月", "口") }
        clear()
        search(field, R.id.heisig_search_button, "^(one|two)$")
        waitFor("one and two") { selectable == setOf("一", "二") }
        clear()
        suggest(R.id.meaning_search_text, "one")
        waitFor("一 listed") { listed() == listOf("一") }
        // This call needs 一's row to exist before the Heisig suggestion is applied while the
        // meaning filter is still active.
        cell(R.id.selectable_kanji_list, "一")
        suggest(field, "one")
        waitFor("one exactly") { selectable == setOf("一") && filter.selectedByHeisig.second == kanji("一") }
        val row = cell(R.id.selectable_kanji_list, "一").findViewById<TextView>(R.id.normal_meaning_tv).text as Spanned
        val keyword = row.indexOf("Heisig:") + "Heisig:".length
        // Exactly one colour span covers the three characters after "Heisig:", which are the
        // matched keyword "one".
        assertEquals(1, row.getSpans(keyword, keyword + 3, ForegroundColorSpan::class.java).size)
        // Both the meaning filter and the Heisig filter were set, so both clear buttons are needed
        // before the Heisig selection is empty.
        view<View>(R.id.meaning_search_clear).performClick()
        clear()
        assertTrue(filter.selectedByHeisig.second.isEmpty())
    }

    @Test
    fun englishListShowsMeaningsHighlightsMatchesAndToggles() {
        launch()
        open(R.id.english_info_btn)
        search(R.id.meaning_search_text, R.id.meaning_search_button, "rest")
        waitFor("休 listed") { listed() == listOf("休") }
        val row = cell(R.id.selectable_kanji_list, "休")
        val meaning = row.findViewById<TextView>(R.id.normal_meaning_tv).text
        assertEquals("Meaning:rest, day off, retire, sleep\nHeisig:\u2205", meaning.toString())
        // single() also asserts that exactly one highlight exists, and the next line checks it
        // spans the matched word "rest".
        val highlight = (meaning as Spanned).getSpans(0, meaning.length, ForegroundColorSpan::class.java).single()
        assertEquals("rest", meaning.subSequence(meaning.getSpanStart(highlight), meaning.getSpanEnd(highlight)).toString())

        click(R.id.selectable_kanji_list, "休")
        waitFor("休 selected") { filter.selectedKanji == kanji("休") }
        val selectedRow = cell(R.id.selectable_kanji_list, "休")
        assertEquals(View.VISIBLE, selectedRow.findViewById<View>(R.id.selected_view).visibility)
        val misc = selectedRow.findViewById<TextView>(R.id.kanji_misc_tv).text.toString()
        assertEquals("Strokes: 6\nReadings: [キュウ, やす.む, やす.まる, やす.める]\nHeisig: \u2205\nRadicals: [⺅, 木]", misc)
        val (kanjiTv, meaningTv) = listOf(R.id.kanji_tv, R.id.kanji_meaning_tv).map { selectedRow.findViewById<View>(it) }
        // The expanded row must lay out the meaning to the right of a kanji view with nonzero
        // width.
        assertTrue("${meaningTv.left} < ${kanjiTv.right}", meaningTv.left >= kanjiTv.right && kanjiTv.right > 0)

        // Clicking an already selected row twice copies its character to the clipboard and does
        // not unselect it.
        click(R.id.selectable_kanji_list, "休", times = 2)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("休", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(kanji("休"), filter.selectedKanji)
    }

    @Test
    fun buttonsShowCountsAndSwitchScreensWithoutABackStack() {
        launch()
        filter.selectKanji(kanji("一"))
        // The Kanji button shows "1 / 42" after one kanji is selected; the other buttons show
        // their own counts.
        waitFor("counts") { view<Button>(R.id.kanji_info_btn).text.toString() == "Kanji\n1 / 42" }
        assertEquals("Radicals\n0 / 35", view<Button>(R.id.rad_info_btn).text.toString())
        assertEquals("English\n42 / 24", view<Button>(R.id.english_info_btn).text.toString())
        val nav = activity.findNavController(R.id.nav_host_fragment)
        // These pairs switch between every two screens in both directions. A null previous
        // back-stack entry after each switch shows the buttons replace the destination instead of
        // stacking it, and the Kanji count survives each switch.
        for ((button, screen) in listOf(R.id.rad_info_btn to R.id.rad_search_home, R.id.english_info_btn to R.id.eng_search_home,
                R.id.kanji_info_btn to R.id.kanji_search_home, R.id.english_info_btn to R.id.eng_search_home,
                R.id.rad_info_btn to R.id.rad_search_home, R.id.kanji_info_btn to R.id.kanji_search_home)) {
            open(button)
            assertEquals(screen, nav.currentDestination!!.id)
            assertNull(nav.previousBackStackEntry)
            assertEquals("Kanji\n1 / 42", view<Button>(R.id.kanji_info_btn).text.toString())
        }
        for ((item, title) in listOf(R.id.rad_search_home to "Radicals", R.id.eng_search_home to "English",
                R.id.kanji_search_home to "Kanji")) {
            // Drawer menu items reach the same destinations and also set the toolbar title.
            view<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
            idle()
            assertEquals(item, nav.currentDestination!!.id)
            assertEquals(title, view<Toolbar>(R.id.toolbar).title.toString())
        }
    }

    @Test
    fun radicalsSortByStrokesWithSelectedFirstAndSearchTextIsLiteralUnlessItHasRegexCharacters() {
        launch()
        val radInfo = RadInfo.initialize()
        // radsIndexedSort groups the given radicals under stroke-count headers in ascending order;
        // given a second set, it moves those radicals' group to the front, for example "4","日"
        // first.
        assertEquals(listOf("1", "一", "2", "⺅", "3", "口", "4", "日"), radInfo.radsIndexedSort(setOf("日", "口", "⺅", "一")))
        assertEquals(listOf("4", "日", "1", "一", "2", "⺅", "3", "口"), radInfo.radsIndexedSort(setOf("日", "口", "⺅", "一"), setOf("日")))

        open(R.id.english_info_btn)
        // Text without regex characters is matched literally and ignoring case, so "RIVER" finds 川
        // and 河.
        search(R.id.meaning_search_text, R.id.meaning_search_button, "RIVER")
        waitFor("literal, any case") { selectable == setOf("川", "河") }
        // A lone "*" is searched as literal text, so it gives a no-match toast and no error
        // dialog.
        search(R.id.meaning_search_text, R.id.meaning_search_button, "*")
        assertEquals("*: No matches found", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        search(R.id.meaning_search_text, R.id.meaning_search_button, "r.v")
        // The dot makes "r.v" a regex, which matches "river" in 川 and 河.
        assertEquals("r.v" to kanji("川河"), filter.selectedByMeaning)
    }
}

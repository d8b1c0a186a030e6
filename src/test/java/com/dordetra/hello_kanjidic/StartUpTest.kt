/*
 * Robolectric tests for app start-up: the first-launch status dialog, screens opened while data is
 * still loading, a load that fails, kanji grid layout per category, category persistence,
 * resetting all filters, and shared text that selects kanji. Loading finishes in the background,
 * so state is checked with `waitFor` polling. One test holds `HeisigInfo.lock` to keep the load
 * from finishing while screens are opened. Other tests change `filter` fields directly and watch
 * `kanji_selector_grid` regroup. `launch`, `recreate` and `restart` rebuild the activity in
 * different ways, and the tests check what each one keeps.
 */
package com.dordetra.hello_kanjidic

import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.MutableLiveData
import com.dordetra.hello_kanjidic.kanji_utils.HeisigInfo
import com.dordetra.hello_kanjidic.kanji_utils.KanjiCat
import com.dordetra.hello_kanjidic.kanji_utils.KanjiInfo
import com.dordetra.hello_kanjidic.ui.radicals.RadicalsFragment
import com.dordetra.hello_kanjidic.ui.radicals.RadicalsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class StartUpTest : AppTest() {
    private val grid = R.id.kanji_selector_grid

    /**
     * The category spinner is the action view of the toolbar's kanji_type_select item.
     */
    private fun categorySpinner() =
        view<Toolbar>(R.id.toolbar).menu.findItem(R.id.kanji_type_select).actionView as Spinner

    @Test
    fun firstStartShowsTheKanjiScreenAndEachPartsLoadResult() {
        // The activity is built here without `launch`, so the test holds its own reference and
        // inspects the status dialog from a fresh start.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().visible().get()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertFalse(activity.findViewById<DrawerLayout>(R.id.drawer_layout).isOpen)
        assertEquals("Kanji", activity.findViewById<Toolbar>(R.id.toolbar).title.toString())
        val status = ShadowDialog.getLatestDialog() as AlertDialog
        val continueButton = status.getButton(DialogInterface.BUTTON_POSITIVE)
        // Continue becomes enabled only when loading has ended.
        waitFor("Continue") { continueButton.isEnabled }
        val report = texts(status.window!!.decorView).joinToString("\n")
        for (part in listOf("HeisigInfo", "RadInfo", "EnglishMeaning initialization complete",
                "Kanji initialization complete", "KanjiSelectionFilter: init successful"))
            assertTrue(part, report.contains(part))
    }

    @Test
    fun screensOpenedDuringTheFirstLoadFillWhenItEnds() {
        // As in a new process, where this class loads with the Radicals screen, before the filter.
        RadicalsViewModel.currentRadInfo = MutableLiveData(RadicalsFragment.CurrentRadInfo(setOf(), setOf(), setOf(), setOf()))
        // Holding HeisigInfo.lock stops the background load from finishing until this block exits.
        synchronized(HeisigInfo.lock) {
            // The load waits for this lock in the background; the user opens the other screens meanwhile.
            controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().visible()
            for (button in listOf(R.id.rad_info_btn, R.id.english_info_btn)) {
                view<Button>(button).performClick()
                idle()
            }
            // While the load is blocked, the English list stays empty.
            assertEquals(0, view<ListView>(R.id.selectable_kanji_list).count)
        }
        // After the lock is released, the list already on screen fills to 42 without being
        // reopened.
        waitFor("the English list") { view<ListView>(R.id.selectable_kanji_list).count == 42 }
        view<Button>(R.id.rad_info_btn).performClick()
        waitFor("the radicals") { items(R.id.rad_selecteor_grid).contains("⺅") }
        // This test built its own controller, so it ends that activity's lifecycle itself.
        controller.pause().stop().destroy()
    }

    @Test
    fun failedLoadShowsItsMessageAndKeepsContinueDisabled() {
        // Replacing the kanji data with a one-line stream makes KanjiInfo.initializeKanji report
        // FAILED.
        HelloKanjiDictionary.kanjiInputStream = "一|1|U4e00\n".byteInputStream()
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().visible().get()
        val status = ShadowDialog.getLatestDialog() as AlertDialog
        waitFor("the failure") { texts(status.window!!.decorView).any { it.contains("KanjiInfo.initializeKanji FAILED") } }
        // After a failure, Continue stays disabled and the activity stays open to show the
        // message.
        assertFalse(status.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun gridIndexesTheCategoryByStrokeCountOrGradeWithSelectedFirst() {
        launch()
        filter._selectedKanjiCategory = KanjiCat.Jinmeiyo
        // Jinmeiyo kanji are grouped by stroke count, giving 之 under 3 and 笹 under 11.
        waitFor("Jinmeiyō kanji") { items(grid) == listOf("3", "之", "11", "笹") }
        click(grid, "笹")
        waitFor("selected first") { items(grid) == listOf("11", "笹", "3", "之") }
        filter._selectedKanjiCategory = KanjiCat.Joyo
        // Joyo uses grade headers 1 to 6 and 8. The selected 笹 is not among them and appears first
        // without a header, followed by "1" and 一.
        waitFor("grade headers") {
            items(grid).first() == "笹" &&
                items(grid).filter { it.all(Char::isDigit) } == listOf("1", "2", "3", "4", "5", "6", "8")
        }
        assertEquals(listOf("笹", "1", "一"), items(grid).take(3))
        filter._selectedKanjiCategory = KanjiCat.All
        waitFor("all kanji") { items(grid).contains("凩") }
        // In the All category, 凩 is drawn at half alpha, while 一 and the header "1" are drawn
        // fully opaque.
        assertEquals(listOf(0.5f, 1f, 1f), listOf("凩", "一", "1").map { cell(grid, it).alpha })
    }

    @Test
    fun categorySurvivesRecreationAndRestart() {
        launch()
        // The spinner lists KanjiCat titles in enum order, so an ordinal equals its spinner
        // position.
        val titles = categorySpinner().adapter.let { a -> (0 until a.count).map { a.getItem(it) } }
        assertEquals(KanjiCat.values().map { it.title }, titles)
        categorySpinner().setSelection(KanjiCat.Jinmeiyo.ordinal)
        waitFor("Jinmeiyō") { items(grid) == listOf("3", "之", "11", "笹") }

        controller.recreate()
        waitFor("recreated") { items(grid) == listOf("3", "之", "11", "笹") }
        assertEquals(KanjiCat.Jinmeiyo.ordinal, categorySpinner().selectedItemPosition)

        restart()
        waitFor("restarted") { items(grid) == listOf("3", "之", "11", "笹") }
        assertEquals(KanjiCat.Jinmeiyo.ordinal, categorySpinner().selectedItemPosition)
    }

    @Test
    fun resetSearchClearsEveryFilter() {
        launch()
        val whole = items(grid)
        // Every filter set here contains 休, so together they leave only 休 under its header "6".
        filter.selectKanji(kanji("休"))
        filter.toggleSelectedRadical("⺅")
        filter.setUserSelectedScRange(2..8)
        filter.set_yomiSelectedKanji(setOf("休", "体"))
        filter.set_selectedByMeaning("rest" to kanji("休"))
        filter.set_selectedByHeisig("body" to kanji("休体"))
        waitFor("the filters") { items(grid) == listOf("6", "休") }

        // Reset must bring back the snapshot taken before filtering and empty each filter, with
        // the stroke range back to null.
        shadowOf(activity).clickMenuItem(R.id.reset_search)
        waitFor("the whole category") { items(grid) == whole }
        assertTrue(filter.selectedKanji.isEmpty() && filter.selectedRadicals.isEmpty())
        assertNull(filter.getUserSelectedScRange())
        assertTrue(filter.yomiSelectedKanji.isEmpty())
        assertTrue(filter.selectedByMeaning.second.isEmpty() && filter.selectedByHeisig.second.isEmpty())
    }

    @Test
    fun sharedTextSelectsItsKanjiAlsoOnAColdStart() {
        fun share(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // Kanji in shared text are selected and other characters are ignored, so "人は休む。" selects 人
        // and 休, shown under headers 2 and 6.
        launch(share("人は休む。"))
        waitFor("the shared kanji") { items(grid).take(4) == listOf("2", "人", "6", "休") }
        assertEquals(kanji("人休"), filter.selectedKanji)

        // A later share adds to the current selection instead of replacing it.
        launch(share("一"))
        waitFor("one more") { filter.selectedKanji == kanji("人休一") }
        // The selected entry for 一 equals the entry in KanjiInfo's allKanjiMap.
        assertEquals(KanjiInfo.initialize().allKanjiMap["一"], filter.selectedKanji.first { it.char == "一" })

        launch(share("日本語の本を読む"))
        // Only 日 from this text is added to the selection; the text's other kanji are not.
        waitFor("日 alone of its kanji") { filter.selectedKanji == kanji("人休一日") }
        assertFalse(activity.isFinishing)
    }
}

/*
 * Tests the reading-prefix builder getYomi, category sorting and ViewHolder click timing against
 * the loaded dictionary. yomi makes a new YomiSelector for a mode and key and fills it. The two
 * range helpers check that each key is plain hiragana or plain katakana. The click test uses
 * afterClicks to let the double-click window lapse between bursts.
 */
package com.dordetra.hello_kanjidic

import android.view.View
import com.dordetra.hello_kanjidic.kanji_utils.KanjiCat
import com.dordetra.hello_kanjidic.kanji_utils.KanjiSelectionFilter
import com.dordetra.hello_kanjidic.kanji_utils.getYomi
import com.dordetra.hello_kanjidic.ui.kanji.YomiMode
import com.dordetra.hello_kanjidic.ui.kanji.YomiSelector
import com.dordetra.hello_kanjidic.utilities.DoubleClickListener
import com.dordetra.hello_kanjidic.utilities.ViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class KanjiRulesTest : AppTest() {
    /**
     * A new selector per call, so one mode's maps never mix with another's.
     */
    private fun yomi(mode: YomiMode, key: String = "") = YomiSelector(mode, key).also { getYomi(it) }
    private fun String.isHiragana() = all { it in 'ぁ'..'ゖ' }
    private fun String.isKatakana() = all { it in 'ァ'..'ヺ' }

    @Test
    fun readingPrefixesFollowTheMode() {
        KanjiSelectionFilter.initialize()
        // With an empty key every prefix is one kana long, and each prefix collects every kanji
        // whose reading starts with it.
        val kun = yomi(YomiMode.KunMode)
        assertTrue(kun.possibleSelections.keys.all { it.isHiragana() })
        assertEquals(setOf("明", "上", "朝", "爽", "中"), kun.possibleSelections["あ"])

        val on = yomi(YomiMode.OnMode)
        assertTrue(on.possibleSelections.keys.all { it.isKatakana() })
        assertEquals(setOf("九", "休"), on.possibleSelections["キ"])

        // MixedMode turns katakana into hiragana before keying. So き joins the on reading キ of 九
        // and 休 with a kun reading of 生.
        val mixed = yomi(YomiMode.MixedMode)
        assertTrue(mixed.possibleSelections.keys.all { it.isHiragana() })
        assertEquals(setOf("九", "休", "生"), mixed.possibleSelections["き"])

        // One kana more per step; okurigana after '.' and '-' forms are left out.
        val narrowed = yomi(YomiMode.KunMode, "あ")
        // A key of n kana yields prefixes of up to n+1. Readings cut at '.' down to one kana stay
        // under あ itself.
        assertEquals(setOf("あ", "あか", "あき", "あさ", "あた"), narrowed.possibleSelections.keys)
        assertEquals(setOf("明", "爽"), narrowed.possibleSelections["あき"])
        // getYomi's cleanup runs only for keys longer than one kana. With key あ, the
        // single-reading prefix あか is kept with its one reading.
        assertEquals(setOf("あか"), narrowed.yoToYomi["あか"])
        val u = yomi(YomiMode.KunMode, "う").possibleSelections
        // One kanji can sit under several prefixes, as 生 does under う and うま, and 上 under うえ and
        // うわ.
        assertEquals(mapOf("う" to setOf("生"), "うま" to setOf("生"), "うえ" to setOf("上"), "うわ" to setOf("上"), "うち" to setOf("中")), u)

        // NoMode returns before touching either map.
        assertTrue(yomi(YomiMode.NoMode).possibleSelections.isEmpty())
    }

    @Test
    fun categorySortsPutSelectedKanjiFirstUnderTheirOwnHeaders() {
        KanjiSelectionFilter.initialize()
        assertEquals(listOf("3", "三", "5", "田", "2", "二", "3", "口"),
            KanjiCat.All.indexedSort(kanji("二口三田"), kanji("三田")))
        // In Joyo a selected kanji comes first with no header. 凩 is likewise listed first and
        // header-less even with nothing selected.
        assertEquals(listOf("朝", "1", "一", "2", "体"), KanjiCat.Joyo.indexedSort(kanji("一体朝"), kanji("朝")))
        assertEquals(listOf("凩", "1", "一", "9", "之"), KanjiCat.Joyo.indexedSort(kanji("之一凩"), setOf()))
        assertEquals(listOf("朝", "一", "体").map { kanji(it).first() }, KanjiCat.Joyo.sort(kanji("体一朝"), kanji("朝")))
        assertEquals(kanji("笹之"), filter.kanjiInfo.allKanjiMap.values.filter(KanjiCat.Jinmeiyo.selectFilter).toSet())
    }

    @Test
    fun viewHolderTellsSingleFromDoubleClicksAndHonoursItsValidator() {
        val clicks = mutableListOf<String>()
        val holder = object : ViewHolder("休", 0, object : DoubleClickListener {
            override fun onSingleClick(view: View, vh: ViewHolder) { clicks += "single ${vh.kanji}" }
            override fun onDoubleClick(view: View, vh: ViewHolder) { clicks += "double ${vh.kanji}" }
        }) {}
        val view = View(RuntimeEnvironment.getApplication())
        holder.onClick(view)
        afterClicks()
        repeat(2) { holder.onClick(view) }
        afterClicks()
        repeat(3) { holder.onClick(view) }
        afterClicks()
        assertEquals(listOf("single 休", "double 休"), clicks)

        holder.validator = setOf("一")
        holder.onClick(view)
        afterClicks()
        holder.validator = setOf("休")
        holder.onClick(view)
        afterClicks()
        assertEquals(listOf("single 休", "double 休", "single 休"), clicks)
    }
}

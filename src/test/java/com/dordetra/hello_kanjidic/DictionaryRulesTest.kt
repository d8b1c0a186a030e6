/*
 * Tests the dictionary parsers and the selection filter. kanjiResults swaps all four
 * HelloKanjiDictionary input streams for tiny texts before it builds a KanjiInfo, so the (success,
 * message) pair in initResults reflects only the given kanji text. The parser tests follow the
 * same pattern for English meanings and Heisig keywords. The filter test changes radicals and
 * stroke range, then polls with waitFor, because results arrive from background work.
 */
package com.dordetra.hello_kanjidic

import com.dordetra.hello_kanjidic.kanji_utils.EnglishInfo
import com.dordetra.hello_kanjidic.kanji_utils.HeisigInfo
import com.dordetra.hello_kanjidic.kanji_utils.KanjiInfo
import com.dordetra.hello_kanjidic.kanji_utils.KanjiSelectionFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DictionaryRulesTest : AppTest() {
    /**
     * The 19 column names in their expected order. The short-line case below reports "Expected 19
     * fields".
     */
    private val fields = "char|fourCorner|frequency|grade|halpbern|henshall|jis|jlpt|kanjiLearners|nanori|" +
        "nelson|newNelson|on_kun_yomi|pinyin|skipCode|strokecount|tuttleKanji|tuttleKanjiKana|unicode"

    private fun kanjiResults(text: String): Pair<Boolean, String> {
        // The radical, Heisig and English texts mention only 一, so any second kanji in the kanji
        // text has no radicals.
        HelloKanjiDictionary.radInfoStream = "1一\n一一\n".byteInputStream()
        HelloKanjiDictionary.heisigInfoStream = "1:一:one\n".byteInputStream()
        HelloKanjiDictionary.englishInputStream = "一:one\n".byteInputStream()
        HelloKanjiDictionary.kanjiInputStream = text.byteInputStream()
        return KanjiInfo().initResults
    }

    @Test
    fun kanjiInfoRejectsABadFieldCountAKanjiWithoutRadicalsAndAChangedFieldOrder() {
        // Nineteen fields, with 18 bars, for 一: frequency 2, grade 1, jlpt 4, readings イチ and
        // ひと.つ, stroke count 1, unicode U4e00.
        val one = "一||2|1||||4|||||イチ ひと.つ|||1|||U4e00\n"
        assertTrue(kanjiResults("FieldOrder:$fields\n$one").first)

        val short = kanjiResults("一|1|U4e00\n")
        assertFalse(short.first)
        assertTrue(short.second, short.second.contains("Expected 19 fields.  Found 3"))

        // 二 has a well-formed line, but the radical text covers only 一, so the parse fails naming
        // 二.
        val noRadicals = kanjiResults(one + one.replace("一", "二").replace("U4e00", "U4e8c"))
        assertFalse(noRadicals.first)
        assertTrue(noRadicals.second, noRadicals.second.contains("No radicals found for \"二\""))

        // Swapping jis and jlpt keeps 19 names but breaks the header match.
        val moved = kanjiResults("FieldOrder:" + fields.replace("jis|jlpt", "jlpt|jis") + "\n" + one)
        assertFalse(moved.first)
        assertTrue(moved.second, moved.second.contains("FieldOrder is changed"))
    }

    @Test
    fun englishAndHeisigParsersReportTheBadLine() {
        fun english(text: String): Pair<Boolean, String> {
            HelloKanjiDictionary.englishInputStream = text.byteInputStream()
            return EnglishInfo().initResults
        }
        assertTrue(english("# meanings\n一:one\none:一\n").first)
        val badWord = english("一:one\nOne:一\n")
        assertFalse(badWord.first)
        assertTrue(badWord.second, badWord.second.contains("bad line: 2."))
        assertFalse(english("no colon\n").first)

        fun heisig(text: String): Pair<Boolean, String> {
            // HeisigInfo keeps its instance, so it is cleared each time; otherwise initialize
            // would return the earlier parse instead of reading the new stream.
            setStatic(HeisigInfo::class.java, "instance", null)
            HelloKanjiDictionary.heisigInfoStream = text.byteInputStream()
            return HeisigInfo.initialize().initResults
        }
        // Spaces around the colons are accepted, and the key phrase comes out as plain "one".
        assertTrue(heisig("1 : 一 : one\n").first)
        assertEquals("one", HeisigInfo.initialize().heisigKanji["一"]!!.keyPhrase)
        val badNumber = heisig("1:一:one\nx:二:two\n")
        assertFalse(badNumber.first)
        assertTrue(badNumber.second, badNumber.second.contains("Parse failed 2"))
        // A trailing empty line alone is enough to fail.
        assertFalse(heisig("1:一:one\n\n").first)
    }

    @Test
    fun filterNeedsEveryRadicalAndKeepsSelectedKanjiOutsideTheStrokeRange() {
        KanjiSelectionFilter.initialize()
        fun selectable() = filter.selectableKanji.map { it.char }.toSet()
        // Selected radicals must all be present: adding 木 drops 何 and 花, which only have ⺅.
        filter.toggleSelectedRadical("⺅")
        waitFor("kanji with ⺅") { selectable() == setOf("休", "体", "何", "花") }
        filter.toggleSelectedRadical("木")
        waitFor("kanji with ⺅ and 木") { selectable() == setOf("休", "体") }
        assertEquals(setOf("⺅", "木", "一"), filter.selectableRadicals)

        // Toggling both radicals again empties the radical selection. 朝 lies outside 1..2 strokes
        // yet stays selectable because it is selected.
        filter.toggleSelectedRadical("⺅")
        filter.toggleSelectedRadical("木")
        filter.selectKanji(kanji("朝"))
        filter.setUserSelectedScRange(1..2)
        waitFor("1 or 2 strokes, and 朝") { selectable() == setOf("一", "二", "九", "十", "人", "朝") }
    }
}

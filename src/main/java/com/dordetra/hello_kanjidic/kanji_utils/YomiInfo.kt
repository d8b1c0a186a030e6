package com.dordetra.hello_kanjidic.kanji_utils

import com.dordetra.hello_kanjidic.ui.kanji.YomiMode
import com.dordetra.hello_kanjidic.ui.kanji.YomiSelector

private const val TAG = "YomiInfo"

// Kanji dot ('.') , and tsu dash ('-')
private const val DOT = '\u002E'
private const val DASH = '\u002D'

// Katakana range
private val katakana:CharRange = '\u30A1'..'\u30FA'
// Small katakana and hiragana
private fun isSmallHiragana(codePoint:Int): Boolean =
    codePoint in setOf(
        // ぁ, ぃ, ぅ, ぇ, ぉ
        12353, 12355, 12357, 12359, 12361,
        // っ
        12387,
        // ゃ, ゅ, ょ
        12419, 12421, 12423,
    )

private fun isSmallKatakana(codePoint:Int): Boolean =
    codePoint in setOf(
        // ァ, ィ, ゥ, ェ, ォ
        12449, 12451, 12453, 12455, 12457,
        // ッ
        12483,
        // ャ, ュ, ョ
        12515, 12517, 12519,
        // ヮ, ヵ, ヶ
        12526, 12533, 12534
    )


private fun String.toHiragana(): String {
    return this.map {
        if (it in katakana)
            // Each katakana is 96 code points above its hiragana, e.g. ア U+30A2 − 96 = あ U+3042.
            it - 96
        else
            it
    }.joinToString("")
}

private fun String.isKatakana(): Boolean {
    var yes = false
    this.forEach {
        if (it in katakana) {
            yes = true
            return@forEach
        }
    }
    return yes
}

private fun String.ifKatakanaToHiragana() = map {
        when (it) {
            in katakana -> it - 96
            else -> it
        }
    }.joinToString("")



// Get prefix of string for single yomi selectors, substring up to length.
private fun String.sSubstring(len: Int) =
    this.substringBefore(".").let {
        val x = when {
            // prefix is kept whole
            it.startsWith("-") ->
                it
            // otherwise drop the suffix following the last '-'
            else ->
                it.substringBeforeLast("-")
        }
        val xLen = x.length
        when {
            xLen >= len ->
                x.substring(0, len)
            else ->
                x
        }
    }


/**
 * Fills yoToYomi (prefix to full readings) and possibleSelections (prefix to kanji) from the
 * selectable kanji. NoMode leaves both unchanged.
 */
fun getYomi(yomiSelector: YomiSelector) {

    if (yomiSelector.mode == YomiMode.NoMode) {
        return
    }
    val mode = yomiSelector.mode
    val yomiKey = yomiSelector.yomiKey

    // Associate the yomi substring key with the kanji
    fun addYomiToRv(key:String, kanji:String) {
        // Creates the set the first time a key is used, so one key can collect several kanji.
        yomiSelector.possibleSelections.getOrPut(key){ mutableSetOf() }.add(kanji)
    }

    // get yomi keys
    KanjiSelectionFilter.kanjiSelectionFilter.selectableKanji
        .filter { it.on_kun_yomi.isNotEmpty() }

        .map {
            Pair(it.char, it.on_kun_yomi)
        }

        .toMap()

        // i.e. for each Kanji generate the yomi
        .forEach { (char, yomiStrings) ->

            yomiStrings
                .filter { !it.startsWith("-") }
                // remove trailing ending only, '<dot><stuff>' and '-<start><stuff>'
                .map { it.replace(Regex("([$DOT$DASH].*\$)"), "")}
                .let {
                    when(mode) {
                        // its easier to merge kana here for searching
                        YomiMode.MixedMode -> it.map {yStr -> yStr.ifKatakanaToHiragana() }
                        else -> it
                    }
                }
                // remove dups
                .toSet()

                // map into yomi and kanji mapping
                .forEach { yomiStr ->

                    val yomiSubstring:String = when(val keyLen = yomiKey.length) {
                        // With no key the prefix is the first character; with a key of n
                        // characters it is up to n+1, so each selection adds one character.
                        0 -> yomiStr.substring(0, 1)
                        else -> {
                            // extract single components
                            yomiStr.sSubstring(keyLen+1)
                        }
                    }

                    // add yomi substring and yomi string,
                    // i.e. multimap of yomi substrings and yomi strings in yoToYomi
                    // so if your select a yomi substring you will get a list of yomi strings
                    // associated with that selection string.
                    if (yomiKey.isEmpty() || yomiSubstring.startsWith(yomiKey)) {
                        yomiSelector.yoToYomi.getOrPut(yomiSubstring) { mutableSetOf() }
                            .add(yomiStr)
                    }
                    else {
                        return@forEach
                    }

                    // KunMode keeps prefixes without katakana and OnMode keeps those with
                    // katakana.
                    when(mode) {
                        YomiMode.KunMode -> {
                            if (!yomiSubstring.isKatakana()) {
                                addYomiToRv(yomiSubstring, char)
                            }
                        }
                        YomiMode.OnMode -> {
                            if (yomiSubstring.isKatakana()) {
                                addYomiToRv(yomiSubstring, char)
                            }
                        }
                        YomiMode.MixedMode -> {
                            addYomiToRv(yomiSubstring, char)
                        }
                        else -> {
                            throw RuntimeException("$TAG:getYomi:Unexpected mode:$mode")
                        }
                    }
                }
        }

    // Ready for clean up. Some yomi substrings have just one yomi string and
    // are basically clutter. Keep track of the keys to remove.
    val keysToRemove = mutableSetOf<String>()
    // Gather the longer yomi substrings that lead to a single yomi string.
    when {
        yomiKey.length > 1 -> {
            yomiSelector.yoToYomi.keys
                .filter {
                    it.let {
                        it.length > (yomiKey.length + 1) &&
                                yomiSelector.yoToYomi[it]!!.size == 1
                    }
                }
                .forEach { toRemove ->

                    // move the selections of toRemove under its single yomi string.
                    yomiSelector.yoToYomi[toRemove]!!
                        .first()
                        .also { yomiString ->
                            yomiSelector.possibleSelections[yomiString] = yomiSelector.possibleSelections[toRemove]!!
                        }

                    // drop the old key from possibleSelections
                    yomiSelector.possibleSelections.remove(toRemove)

                    // will remove from yomi mapping after copy loop (cannot
                    // modify array while iterating)
                    keysToRemove.add(toRemove)
                }
        }
    }
    keysToRemove.map{ yomiSelector.yoToYomi.remove(it)}
}

package com.dordetra.hello_kanjidic.kanji_utils

import android.util.Log
import com.dordetra.hello_kanjidic.HelloKanjiDictionary
import com.dordetra.hello_kanjidic.ui.kanji.Kanji
import com.dordetra.hello_kanjidic.utilities.codePointSplit
import java.io.BufferedReader

/**
 * File-private, so other files in this package can declare their own TAG without a clash.
 */
private const val TAG = "KanjiInfo"

/** Handles reading in the main list of kanji and initializing the associated data structures */
class KanjiInfo() {
    /**
     * Holds the single KanjiInfo, because the constructor reads and parses the whole kanji file.
     */
    companion object {
        /** private singleton */
        private var instance: KanjiInfo? = null
        /**
         * Every initialize() call locks on this object, so only one thread can create the
         * instance.
         */
        val lock  = Object()

        /** Initialize KanjiInfo singleton if needed and return it */
        fun initialize( ): KanjiInfo {
            // Checking and creating under one lock stops two threads from both seeing null and
            // parsing the file twice.
            synchronized(lock) {
                // only read in the dictionary once
                if (instance == null) instance = KanjiInfo()
                // Not null here, because it was set just above while the lock was held.
                return instance!!
            }
        }
        /**
         * Reads instance without taking the lock.
         */
        val needsInit
            get() = instance == null
    }

    /** results of trying to initialize kanji database */
    var initResults: Pair<Boolean, String> = Pair(false, "Not yet initialized")

    /** map based on the current category selection */
    val selectedCategoryKanjiMap = mutableMapOf<String, Kanji>()

    /** Save list of all kanji/info.  */
    val allKanjiMap = mutableMapOf<String, Kanji>()

    /* these are vars, so code can't use values not yet set. */
    /** minimum/maximum # of strokes for all the kanji in database */
    private var _minMaxStrokeCount = 0..99
    /** all kanji from dictionary that have an english language meaning */
    private var _kanjiWithMeaning: Set<Kanji> = mutableSetOf()
    /** name for kanji group being used.
     * Setting a new category (or setting any category while the map is empty)
     * refills selectedCategoryKanjiMap with the kanji passing its filter.
     */
    internal var _selectedKanjiCategory = KanjiCat.Common
        set(newCat) {
            // The empty check makes a first assignment of the default Common still fill the map,
            // because the initial field value never ran this setter.
            if (selectedCategoryKanjiMap.isEmpty()
                || field != newCat) {
                // in with the new
                selectedCategoryKanjiMap.clear()
                // Rebuilt from allKanjiMap, so the result only holds kanji already loaded.
                allKanjiMap.values.filter { newCat.selectFilter(it) }
                    .forEach { selectedCategoryKanjiMap[it.char] = it }

            }
            // Stored even when the map was not rebuilt.
            field = newCat
        }

    /** Create the initial Kanji objects
     *  - read kanji file
     *  - for each line, map entries to corresponding fields
     *  - create Kanji objects and save in allKanjiMap
     */
    init {
        selectedCategoryKanjiMap.clear()

        /** Create map from field names to field indices.
         * If field order changes, the code here would need to change, too. */
        val fieldName2Idx = mapOf(
            "char" to 0
            , "fourCorner" to 1
            , "frequency" to 2
            , "grade" to 3
            , "halpbern" to 4
            , "henshall" to 5
            , "jis" to 6
            , "jlpt" to 7
            , "kanjiLearners" to 8
            , "nanori" to 9
            , "nelson" to 10
            , "newNelson" to 11
            , "on_kun_yomi" to 12
            , "pinyin" to 13
            , "skipCode" to 14
            , "strokecount" to 15
            , "tuttleKanji" to 16
            , "tuttleKanjiKana" to 17
            , "unicode" to 18
        )

        // start kanji loading operation
        val startTime = System.currentTimeMillis()
        // Adds line.length (UTF-16 chars, line terminators not counted) for each line; the success
        // report shows this total as bytes.
        var nBytes = 0
        // Set in the catch so the success report below does not overwrite the failure message.
        var initFailed = false

        // Unfortunately a try happens no matter what.
        // so, put it as close to the code as possible
        try {
            val fieldOrderMap = mutableMapOf<String, Int>()

            var line = ""
            var lineNum = 0
            // Starts high so the first kanji sets the minimum. If no kanji line is read, the range
            // becomes 90..0, which is empty.
            var minStrokeCount = 90
            var maxStrokeCount = 0

            /** read the next line */
            fun BufferedReader.readUpdate() : Boolean {
                // readLine() returns null at end of input, which ends the loop.
                val l = readLine() ?: return false
                line = l
                nBytes += line.length
                lineNum++
                return true
            }

            val fp = HelloKanjiDictionary.kanjiInputStream.bufferedReader()
            while (fp.readUpdate()) {
                // check for comments
                if (Regex("""^\s*#""").containsMatchIn(line))
                    // Lines whose first non-blank char is '#' are skipped.
                    continue

                // check for metadata
                if ( Regex("""^[\sa-zA-Z0-9]+:""").containsMatchIn(line) ) {

                    // check to see if field order changed
                    val m = Regex("""^\s*FieldOrder\s*:(.*)""").find(line)
                    // Only a FieldOrder line is skipped; any other line matching the metadata
                    // pattern falls through and is parsed as kanji data.
                    if (m != null) {
                        val v = m.groupValues.last()
                        // The text after the colon is split on '|' with any surrounding
                        // whitespace, and each name is mapped to its position.
                        Regex("""\s*\|\s*""").split(v)
                            .forEachIndexed {i, name -> fieldOrderMap[name] = i }

                        // make sure that field orders haven't changed
                        val expectedFieldOrder
                                = fieldName2Idx.keys.sorted()
                            .joinToString(", ") { "$it:${fieldName2Idx[it]}" }

                        // Both sides become sorted "name:index" text, e.g. "char:0, fourCorner:1,
                        // ...". A missing, extra or moved field makes the two strings differ.
                        val actualFieldOrder
                                = fieldOrderMap.keys.sorted()
                            .joinToString(", ") { "$it:${fieldOrderMap[it]}"}


                        if (expectedFieldOrder != actualFieldOrder )
                            // Caught below, so loading stops and allKanjiMap keeps only rows
                            // parsed before this line.
                            throw RuntimeException("""FieldOrder is changed.
                            |Expected: $expectedFieldOrder
                            |Found: $actualFieldOrder
                        """.trimMargin())

                        continue
                    }
                }

                // get all the field data
                val fData = Regex("""\s*\|\s*""").split(line)

                // check field count.
                if (fData.size != fieldName2Idx.keys.size) {
                    // Each data line needs exactly 19 fields, one per entry in fieldName2Idx.
                    throw KanjiInfoException("""KanjiInfo:initializeKanji:parse failed
                    |    line $lineNum: Expected ${fieldName2Idx.keys.size} fields.  Found ${fData.size}
                    |    line = "$line"""".trimMargin("|")
                    )
                }

                // Readings are separated by whitespace; empty pieces are dropped and duplicates
                // collapse in the set.
                val onKunYomi
                        = Regex("""\s+""").split(fData[fieldName2Idx["on_kun_yomi"]!!])
                    .filter { it.isNotEmpty() }.toSet()

                // An empty jlpt becomes 0. Non-numeric text throws and aborts the whole load.
                val jlpt = if (fData[fieldName2Idx["jlpt"]!!].isNotEmpty())
                    fData[fieldName2Idx["jlpt"]!!].toInt() else 0

                val grade = if (fData[fieldName2Idx["grade"]!!].isNotEmpty())
                    fData[fieldName2Idx["grade"]!!].toInt() else 0

                // For example "U4e00" gives 0x4E00 = 19968. If the field doesn't match, !! throws
                // and loading stops.
                val unicode =Regex("""^U([\da-f]+)$""", RegexOption.IGNORE_CASE)
                    .find(fData[fieldName2Idx["unicode"]!!])!!
                    .groupValues.last().toInt(16)

                // Required: an empty or non-numeric stroke count throws.
                val strokeCount = fData[fieldName2Idx["strokecount"]!!].toInt()

                // get radicals
                val radicals = RadInfo.initialize().kanjiRadMap[fData[fieldName2Idx["char"]!!]]
                // Every kanji must have radicals, or loading stops here.
                if (radicals == null)
                    throw KanjiInfoException("""KanjiInfo:initialize:
                        |    bad line: $lineNum.
                        |    line = "$line"
                        |    No radicals found for "${fData[fieldName2Idx["char"]!!]}"
                    """.trimMargin("|")
                    )
                // heisigKanji can be null
                val heisigKanji = HeisigInfo.initialize().heisigKanji[fData[fieldName2Idx["char"]!!]]

                // eng_meaning can be null
                val engMeanings = EnglishInfo.initialize().engMeaningsMap[fData[fieldName2Idx["char"]!!]]

                // An empty frequency becomes 0.
                val frequency = if (fData[fieldName2Idx["frequency"]!!].isNotEmpty())
                    fData[fieldName2Idx["frequency"]!!].toInt() else 0

                // create a new kanji object
                val k = Kanji(
                    char = fData[fieldName2Idx["char"]!!],
                    _englishMeaning = engMeanings,
                    fourCorner = fData[fieldName2Idx["fourCorner"]!!],
                    frequency = frequency,
                    grade = grade,
                    halpbern = fData[fieldName2Idx["halpbern"]!!],
                    henshall = fData[fieldName2Idx["henshall"]!!],
                    jis = fData[fieldName2Idx["jis"]!!],
                    jlptGrade = jlpt,
                    kanjiLearners = fData[fieldName2Idx["kanjiLearners"]!!],
                    nelson = fData[fieldName2Idx["nelson"]!!],
                    newNelson = fData[fieldName2Idx["newNelson"]!!],
                    on_kun_yomi = onKunYomi,
                    pinyin = fData[fieldName2Idx["pinyin"]!!],
                    radicals = radicals,
                    heisigKanji = heisigKanji,
                    skipCode = fData[fieldName2Idx["skipCode"]!!],
                    strokeCount = strokeCount,
                    tuttleKanji = fData[fieldName2Idx["tuttleKanji"]!!],
                    tuttleKanjiKana = fData[fieldName2Idx["tuttleKanjiKana"]!!],
                    unicode = unicode
                )

                // save the newly created kanji in the kanji list
                allKanjiMap[fData[fieldName2Idx["char"]!!]] = k

                // check strokeCounts
                if (minStrokeCount > strokeCount)
                    // Keeps the running stroke-count range over all loaded kanji.
                    minStrokeCount = strokeCount
                if (maxStrokeCount < strokeCount)
                    maxStrokeCount = strokeCount
            }
            // done reading kanji file, save strokeCount range
            _minMaxStrokeCount = minStrokeCount .. maxStrokeCount

        } catch (e: Exception) {
            // Parse errors of every kind end up here, so the constructor never throws them;
            // callers must check initResults.
            initFailed = true
            Log.e(TAG, "initializeKanji FAILED", e)
            initResults = Pair(
                false,
                """KanjiInfo.initializeKanji FAILED
                |    Exception:$e
            """.trimMargin("|")
            )
        }
        HelloKanjiDictionary.kanjiInputStream.close()

        val endTime = System.currentTimeMillis()
        val elapsedTime = endTime - startTime
        // keep the failure report if loading failed
        if (!initFailed)
            // For example 2500 ms gives "2.500 seconds". Counts use the default locale's grouping,
            // e.g. "13,108".
            initResults = Pair(
                true, """Kanji initialization complete
        |    ${String.format("%.3f seconds", elapsedTime / 1000.0F)}
        |    ${String.format("%,d", allKanjiMap.keys.size)} kanji loaded
        |    ${String.format("%,d", nBytes)} bytes read""".trimMargin("|")
            )
    }

    /** get kanji from ANY category.
     *  @param k kanji char
     *  @return kanji
     */
    fun getAnyCatKanji( k: String) : Kanji {
        // Throws NullPointerException if k was not loaded.
        return allKanjiMap[k]!!
    }

    /** get kanji from current selectedCategory.
        @param k kanji char
        @return kanji in selected category. If not selected return null
    */
    fun getSelectedCatKanji( k: String) : Kanji? {
        // A miss is only logged; the caller gets null.
        if (!selectedCategoryKanjiMap.containsKey(k))
            Log.d(TAG, "getKanji: Failed to find \"$k\" in selectedCategoryKanjiMap")
        return selectedCategoryKanjiMap[k]
    }

    /** get valid kanji from String
        This code relies on having valid map values and doesn't do any bounds checking.
        Can't use toSet() because want to preserve kanji order.

        @param s string to extract kanji from

    */
    @Suppress("MemberVisibilityCanPrivate")
    fun splitByCodePointToKanjiList(s: String)
        = s.codePointSplit().map{allKanjiMap[it]!!}

    /** get valid kanji from String
    This code relies on having valid map values and doesn't do any bounds checking.

    @param s string to extract kanji from

     */
    fun splitByCodePointToKanjiSet(s: String)
            = splitByCodePointToKanjiList(s).toSet()



/* -------------------------------------------------------------------------------------
Really just utilities for interacting with other modules.
------------------------------------------------------------------------------------- */

    /** get minimum/maximum number of strokes used by any kanji category */
    internal val minMaxStrokeCount
        get() = _minMaxStrokeCount

    /** sort kanji according to some unique order depending on KanjiCat
     * @param kanji kanji to sort
     * @param selected kanji selected by user
     * @return kanji in requested order
     */
    fun kanjiSort(kanji: Set<Kanji>, selected: Set<Kanji> = setOf() )
        = selectedKanjiCategory.sort(kanji, selected)

    /** sort kanji according to some unique order depending on KanjiCat
     * @param kanji kanji to sort
     * @param selected kanji selected by user
     * @return strings of kanji in requested order
     */
    fun kanjiIndexedSort(kanji: Set<Kanji>, selected: Set<Kanji> = setOf())
        = selectedKanjiCategory.indexedSort(kanji, selected)


    /** get valid kanji with meaning */
    val kanjiWithMeaning: Set<Kanji>
        get() =  _kanjiWithMeaning

    /*--- category functions ------------------------------------- */
    /** get which category to use */
    internal val selectedKanjiCategory
        get() = this._selectedKanjiCategory

    /* syntactical sugar to make it easy to ask if key is in map or not */
    internal fun String.isKanji()
        = (selectedCategoryKanjiMap[this] != null)
}

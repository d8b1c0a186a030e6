/*
 * RadInfo reads the radical data stream once, building a map from each kanji to its radicals and
 * an ordered list of radicals grouped under stroke-count entries. From that list it derives each
 * radical's stroke count and position. Lines that start with digits are index lines, and other
 * non-comment lines are a kanji followed by its radicals. radsIndexedSort orders radicals by
 * stroke count and then by file position, inserting a stroke-count label before each group. A
 * single shared instance is created lazily through initialize under a lock.
 */
package com.dordetra.hello_kanjidic.kanji_utils

import android.util.Log
import com.dordetra.hello_kanjidic.HelloKanjiDictionary
import com.dordetra.hello_kanjidic.utilities.codePointSplit

/**
 * Log tag for RadInfo's messages.
 */
private const val TAG = "RadInfo"

class RadInfo {

    /**
     * Holds stroke-count strings and radicals in file order; an index line "2ab" appends "2", "a",
     * "b".
     */
    private val indexedRadsList = mutableListOf<String>()

    /**
     * Maps each kanji to the set of radicals it contains.
     */
    internal val kanjiRadMap = mutableMapOf<String, Set<String>>()

    // Stroke count and index for individual radicals
    private data class RadStrokeInfo(val strokeCount:Int, val index:Int)
    /**
     * The index counts radicals across the whole file rather than per group, so equal stroke
     * counts compare by file order.
     */
    private val radStrokeInfo = mutableMapOf<String, RadStrokeInfo>()

    /**
     * Initialization always sets true here, along with a timing and size message.
     */
    var initResults:Pair<Boolean,String>

    val allRadicals: Set<String>

    init {
        val t0 = System.currentTimeMillis()
        var numBytes = 0
        var lineCount = 0
        var str = ""
        val reader = HelloKanjiDictionary.radInfoStream.bufferedReader()
        // Read the next line into str, counting bytes and lines.
        fun readLine(): Boolean {
            val line = reader.readLine()
            if (line != null) {
                str = line
                // This adds the line's character count, not its encoded bytes, and excludes the
                // line terminator.
                numBytes += str.length
                lineCount += 1
            }
            return line != null
        }
        while (readLine()) {
            str = str.trim()
            // Trimming first means a '#' after leading spaces still marks a comment line; blank
            // lines are skipped.
            if (!str.contains(Regex("^\\s*#")) && str.isNotEmpty()) {
                if (!getIndexedLine(str)) {
                    // The first code point is the kanji and the rest are its radicals; a repeated
                    // kanji overwrites its earlier entry.
                    val list = str.codePointSplit().toMutableList()
                    // kanjiRadMap[kanjiString] = rads in string
                    kanjiRadMap[list.removeFirst()] = list.toSet()
                }
            }
        }
        reader.close()
        // init radStrokeInfo from indexedRadsList
        var strokeCount = 0
        var index = 0
        indexedRadsList.forEach {
            // An all-digit entry sets the stroke count for the radicals after it; radicals before
            // any count get 0.
            if (it.contains(Regex("^\\d+$"))) {
                strokeCount = it.toInt()
            }
            else {
                radStrokeInfo[it] = RadStrokeInfo(strokeCount, index++)
            }
        }
        val initDuration = ((System.currentTimeMillis() - t0)/1000f).let {
            "%.3f seconds".format(it)
        }
        initResults = Pair(true,"""
            |RadInfo: RadInfo initialization complete.
            |    $initDuration
            |    $numBytes bytes, ${kanjiRadMap.keys.size} kanji with radicals.
            """.trimMargin()
        )

        // Dropping every entry with a digit removes the stroke-count labels.
        allRadicals = indexedRadsList.filter { !it.contains(Regex("\\d")) }.toSet()
    }

    /**
     * Is the line from RadInfo indexed? If so
     *  - remove the index and save it.
     *  - add the rads to indexedRadsList
     */
    private fun getIndexedLine(line:String): Boolean {
        val regex = Regex("^(\\d+)(.*)$")
        val matches = regex.find(line)
        matches?.apply {
            indexedRadsList.add(groupValues[1])     // save index
            indexedRadsList.addAll(groupValues[2].codePointSplit())        // add the rads
        }
        return matches != null
    }

    private fun radSort(rads:Set<String>):List<String> {
        // Every radical must be in radStrokeInfo, because radCompare uses !! on both lookups.
        bad = rads.filter {it !in radStrokeInfo}
        if (bad.isNotEmpty()) {
            Log.d(TAG, "bad keys:$bad")
        }
        return when {
            rads.isNotEmpty() -> rads.sortedWith(radCompare)
            else -> listOf()
        }
    }

    fun radsIndexedSort(rads: Set<String>, selected:Set<String>? = null): MutableList<String> {

        fun indexRads(list:List<String>):MutableList<String> {
            var currentStrokeCount = 0
            val groupsSort = mutableListOf<String>()
            list.forEach {
                // Input must already be sorted by stroke count; [a(1), b(1), c(3)] becomes ["1",
                // "a", "b", "3", "c"].
                if (currentStrokeCount != radStrokeInfo[it]!!.strokeCount) {
                    currentStrokeCount = radStrokeInfo[it]!!.strokeCount
                    groupsSort += "$currentStrokeCount"
                }
                groupsSort += it
            }
            return groupsSort
        }


        val list = mutableListOf<String>()
        if (rads.isNotEmpty()) {
            when (selected.isNullOrEmpty()) {
                true -> {
                    list.addAll(indexRads(radSort(rads)))
                }
                false -> {
                    // Selected radicals come first, then the rest, each with its own labels, so a
                    // stroke-count label can appear twice.
                    list.addAll(indexRads(radSort(selected!!)))
                    list.addAll(indexRads(radSort(rads - selected)))
                }
            }
        }
        return list
    }

    var bad = listOf<String>()

    /**
     * radical comparator
     */
    private val radCompare = Comparator<String> { rad1, rad2 ->
        if (rad1 in bad || rad2 in bad) {
            Log.d(TAG, "here")
        }
        val (rad2C, rad2Index) = radStrokeInfo[rad2]!!
        val (rad1C, rad1Index) = radStrokeInfo[rad1]!!
        // A negative result puts rad1 first; counts of 2 and 4 give -2.
        val num = rad1C - rad2C
        if (num == 0) {
            rad1Index - rad2Index
        }
        else {
            num
        }
    }

    companion object {

        val lock = Object()
        private var instance:RadInfo? = null

        fun initialize():RadInfo {
            return synchronized(lock) {
                // Creation happens at most once under the lock, while needsInit reads instance
                // without it.
                instance = instance ?: RadInfo()
                instance!!
            }
        }

        val needsInit:Boolean
            get() = instance == null
    }
}

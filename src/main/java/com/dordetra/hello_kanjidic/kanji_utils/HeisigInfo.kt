/*
 * Builds a map from kanji to Heisig number and key phrase by reading a colon-separated text stream
 * once, when initialize() first constructs the private singleton under lock. Each non-comment line
 * is trimmed and split. Any malformed line stops the load, is logged, and leaves a failure message
 * in initResults, while entries added before it stay in the map.
 */
package com.dordetra.hello_kanjidic.kanji_utils

import android.util.Log
import com.dordetra.hello_kanjidic.HelloKanjiDictionary

private const val TAG="HeisigInfo"
class HeisigInfo private constructor() {
    companion object {
        const val NUL = "\u2205" // &empty;
        val needsInit: Boolean get() = instance == null
        val lock = Object()
        private var instance: HeisigInfo? = null
        fun initialize(): HeisigInfo = synchronized(lock){
            instance = instance ?: HeisigInfo()
            return instance!!
        }
    }

    data class HeisigKanji(
        val kanji: String,
        val number: Int,
        val keyPhrase: String
    )

    /**
     * Keyed by the kanji field; a later line for the same kanji replaces the earlier record.
     */
    val heisigKanji: MutableMap<String,HeisigKanji> = mutableMapOf()

    var initResults = false to "Not yet initialized"
    init {
        var fullCharCount = 0
        val start = System.currentTimeMillis()
        var failed = false
        try {
            var line = ""
            val reader = HelloKanjiDictionary.heisigInfoStream
                .bufferedReader()
            var lineNo = 0
            // Puts the next line in "line" and counts it; false at end of input.
            fun readLine(): Boolean {
                val next = reader.readLine() ?: return false
                line = next
                lineNo += 1
                return true
            }
            while (readLine()) {
                // Counts the untrimmed characters, without line terminators.
                fullCharCount += line.length
                // Without trimming, leading spaces would stay in the number and make toInt()
                // throw.
                line = line.trim()

                when {
                    line.contains(Regex("^\\s*#")) -> {}
                    else -> {
                        try {
                            // Splitting "12 : X : mouth" yields "12", "X" and "mouth". Parts past
                            // the third are dropped, so a colon inside the phrase cuts it off.
                            // Every non-comment line, blank ones included, needs three parts, or
                            // the destructuring throws.
                            val (number, kanji, phrase) = line.split(Regex("\\s*:\\s*"))
                            heisigKanji[kanji] = HeisigKanji(kanji, number.toInt(), phrase)
                        } catch (ex: Exception) {
                            // Rethrown with the line number and text so the outer catch logs where
                            // parsing stopped.
                            throw Exception(("Parse failed $lineNo, \"$line\"\n" +
                                    "                    |    Exception = \"$ex\"\n").trimMargin("|"))
                        }
                    }
                }
            }
        } catch (ex:Exception) {
            Log.e(TAG,"initialize FAILED",ex)
            failed = true
            initResults = false to ( "HeisigInfo.initializeHeisig FAILED\n" +
                    "                    |    Exception:$ex\n" )
                .trimMargin("|")
        }
        HelloKanjiDictionary.heisigInfoStream.close()
        val endMillis = System.currentTimeMillis()
        if (!failed) {
            initResults =
                true to ( "HeisigInfo: RadInfo initialization complete.\n" +
                        "            |    ${String.format("%.3f seconds",
                                    (endMillis - start) / 1000.0f)}\n" +
                    "            |    $fullCharCount bytes, ${heisigKanji.keys.size} kanji with heisig meanings."
                        )
                    .trimMargin("|")
        }

    }

}

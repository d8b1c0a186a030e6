/*
 * Loads a line-based text stream of "key:text" entries into two maps when the shared instance is
 * first built, and records the outcome in initResults instead of throwing. initialize() creates
 * the instance once under lock, so the whole parse runs in the constructor during that first call.
 * Single-character keys go to engMeaningsMap, lowercase word-like keys go to wordToKanji, and any
 * other key stops the load, leaving the entries parsed so far in the maps.
 */
package com.dordetra.hello_kanjidic.kanji_utils

import android.util.Log
import com.dordetra.hello_kanjidic.HelloKanjiDictionary

private const val TAG = "EnglishInfo"

class EnglishInfo {
    companion object {
        val needsInit: Boolean get() = instance == null
        val lock = Object()
        private var instance: EnglishInfo? = null
        /**
         * Returns the shared instance, building it and reading the whole stream only when none
         * exists yet.
         */
        fun initialize(): EnglishInfo = synchronized(lock) {
            instance = instance ?: EnglishInfo()
            return instance!!
        }
    }

    // kanji -> meaning
    internal val engMeaningsMap: MutableMap<String, String> = mutableMapOf()

    val wordToKanji: MutableMap<String,String> = mutableMapOf()


    /**
     * The first value is the success flag and the second is a message; it stays false if reading
     * or parsing throws.
     */
    var initResults = false to "Not Initialized"

    init {
        var bytesRead = 0
        val startMillis = System.currentTimeMillis()
        var line = ""
        var lineNo = 0
        var failed = false
        try {
            val reader = HelloKanjiDictionary.englishInputStream.bufferedReader()
            // Puts the next line in "line" and counts it; false at end of input.
            fun readLine(): Boolean {
                val next = reader.readLine() ?: return false
                line = next
                lineNo += 1
                return true
            }
            while (readLine()) {
                // Adds characters, not bytes, and excludes line terminators; "abc:x" adds 5.
                bytesRead += line.length
                when {
                    line.contains(Regex("^\\s*#")) || line.isEmpty() -> {}
                    else -> {
                        // groupValues holds the whole match plus two groups, so 3 entries; the key
                        // stops at the first colon, so "ab:x:y" gives key "ab" and text "x:y". A
                        // line with no colon, or one starting with a colon, gives an empty list.
                        val parts = Regex("^([^:]+):(.*)$").find(line)?.groupValues ?: listOf()
                        if (parts.size != 3) {
                            throw EnglishInfoException(
                                    "$TAG:" + ("${lineNo}:Parse failed\n" +
                                            "               |line = \"$line\"")
                                        .trimMargin("|")
                            )
                        }
                        val (word, meaning) = parts.takeLast(2)
                        when {
                            // Accepts lowercase letters, digits, "*", "/", ".", "-" and "&",
                            // optionally followed by underscores; uppercase letters or spaces fall
                            // through to the error branch.
                            word.contains(Regex("^[*/.\\da-z-&]+_*$")) -> {
                                wordToKanji[word] = meaning
                            }
                            // Matches exactly one character within the listed ranges; a repeated
                            // key overwrites the earlier text.
                            word.contains(Regex("^[\u3400-\u4DB5一-\u9FCB豈-\uFA6A]$")) -> {
                                engMeaningsMap[word] = meaning
                            }
                            else -> {
                                val msg = ("Failed to parse.  \n" +
                                        "                   |Doesn't start with expected western \n" +
                                        "                   |characters or Kanji\n" +
                                        "                   |line=\"$line\"\n")
                                    .trimMargin("|")
                                Log.d(TAG, msg)
                                throw EnglishInfoException("$TAG:$msg")
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // Catches parse errors and I/O failures alike; line and lineNo still hold the line
            // being processed.
            Log.e(TAG, "initializeEnglishMeaning FAILED", ex)
            failed = true
            // trimMargin strips each line's indentation up to "|", so the source indentation does
            // not appear in the message.
            initResults = false to ("EnglishInfo:initialize:\n" +
                    "               |    bad line: $lineNo.\n" +
                    "               |    line = \"$line\"\n" +
                    "               |    exception = $ex\n")
                .trimMargin("|")
        }
        // Reached on both the success path and the failure path.
        HelloKanjiDictionary.englishInputStream.close()
        val elapsedSec = (System.currentTimeMillis() - startMillis) / 1000.0f
        val elapsedStr = String.format("%.3f seconds", elapsedSec)
        if (!failed) {
            initResults = true to ("EnglishMeaning initialization complete\n" +
                    "        |    $elapsedStr\n" +
                    "        |    ${String.format("%,d", engMeaningsMap.keys.size)} kanji loaded\n" +
                    "        |    ${String.format("%,d", bytesRead)} bytes read")
                .trimMargin("|")
        }

    }


}

/*
 * Sets up app-wide state when the process starts: onCreate opens four text assets as streams and
 * the preferences store, then applies the saved night mode. The companion keeps these in lateinit
 * fields, so any use before onCreate throws. It also wraps preferences access, saving a kanji set
 * as one string of its characters.
 */
package com.dordetra.hello_kanjidic

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import com.dordetra.hello_kanjidic.kanji_utils.KanjiInfo
import com.dordetra.hello_kanjidic.ui.kanji.Kanji
import com.dordetra.hello_kanjidic.utilities.codePointSplitToSet
import java.io.InputStream

class HelloKanjiDictionary : Application() {

    companion object {
        lateinit var userPreferences : SharedPreferences

        lateinit var kanjiInputStream: InputStream
        lateinit var englishInputStream: InputStream
        lateinit var radInfoStream: InputStream
        lateinit var heisigInfoStream: InputStream

        fun putKanjiPrefsString(tag: String, info: String) {
            userPreferences.edit().putString(tag, info).apply()
        }

        fun getKanjiPrefsString(tag: String, default: String = ""): String {
            return userPreferences.getString(tag, default)!!
        }

        /**
         * Writes two keys, name.first and name.second, and joins each Kanji's char with no
         * separator, so a set holding 日 and 本 is saved as 日本.
         */
        fun putKanjiPairSet(name: String, pair: Pair<String, Set<Kanji>>) {
            userPreferences
                .edit()
                .putString(name + ".first", pair.first)
                .putString(name + ".second", pair.second.joinToString(separator = "") { it.char })
                .apply()
        }

        fun getKanjiPairSet(name: String): Pair<String, Set<Kanji>> {
            val kanjiFilterFirst = userPreferences.getString(name + ".first", "")!!
            val kanjiInfo = KanjiInfo.initialize()

            val kanjiFilterSecondStr = userPreferences.getString(name + ".second", "")!!
            val kanjiFilterSecond : MutableSet<Kanji> = mutableSetOf()
            // Rebuilds the set by looking up each code point in allKanjiMap, so every saved
            // character must be in that map or the !! throws.
            kanjiFilterSecondStr.codePointSplitToSet().forEach {
                kanjiFilterSecond.add(kanjiInfo.allKanjiMap[it]!!)
            }
            return Pair(kanjiFilterFirst, kanjiFilterSecond)
        }
    }

    override fun onCreate() {
        super.onCreate()

        kanjiInputStream = this.applicationContext.assets.open("KanjiInfo.txt")
        englishInputStream = this.applicationContext.assets.open("EnglishInfo.txt")
        radInfoStream = this.applicationContext.assets.open("RadInfo.txt")
        heisigInfoStream = this.applicationContext.assets.open("HeisigInfo.txt")

        // Must be assigned before the theme step below and before Fonts or currentDisplayTheme are
        // first used, since each of them reads this store.
        userPreferences = getSharedPreferences("kanjiFilterPrefs", Context.MODE_PRIVATE)

        // apply the saved display theme
        AppCompatDelegate.setDefaultNightMode(
            enumValueOf<DisplayTheme>(
                userPreferences.getString("currentDisplayTheme", "Dark")!!
            ).displayMode
        )
    }
}

/*
 * Lists the two bundled kanji fonts and keeps the chosen one, restored from userPreferences when
 * the companion first loads, with its Typeface in the companion. That load needs
 * HelloKanjiDictionary.onCreate to have run, and kanjiFont must not be read before select has run
 * once.
 */
package com.dordetra.hello_kanjidic

import android.app.Application
import android.graphics.Typeface

enum class Fonts(
    val fontPath: String,
    val menuResId: Int,
    val titleResId: Int
) {

    Gothic("fonts/TakaoGothic.ttf", R.id.gothic_font, R.string.gothic_font),
    Mincho("fonts/HanaMinA.ttf", R.id.mincho_font, R.string.mincho_font);

    companion object {
        // restored from the saved font choice
        var selectedFont  = Fonts.valueOf(
            HelloKanjiDictionary.userPreferences.getString("selectedFont", "Gothic")!!
        )

        lateinit var kanjiFont: Typeface

        fun select(app: Application, select: Fonts = selectedFont) {
            // Reloads only on the first call or a changed choice, so repeating the same font skips
            // the asset read and the save.
            if (!this::kanjiFont.isInitialized || this.selectedFont != select) {
                kanjiFont = Typeface.createFromAsset(app.assets, select.fontPath)
                this.selectedFont = select
                // save font choice to SharedPreferences
                HelloKanjiDictionary.userPreferences
                    .edit().putString("selectedFont", select.name).apply()
            }
        }

        val fontIsGothic: Boolean
            get() = this.selectedFont == Gothic
    }
}

package com.dordetra.hello_kanjidic

import androidx.appcompat.app.AppCompatDelegate

enum class DisplayTheme(val titleId: Int, val menuId: Int, val displayMode: Int) {
    Dark(R.string.display_theme_dark, R.id.display_dark_theme, AppCompatDelegate.MODE_NIGHT_YES),

    Light(R.string.display_theme_light, R.id.display_light_theme, AppCompatDelegate.MODE_NIGHT_NO),

    /**
     * Unspecified has no menu item, so its menuId is -1.
     */
    Unspecified(R.string.display_theme_unspecified, -1, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
}

/** The theme saved in userPreferences, under the key HelloKanjiDictionary.onCreate reads. */
val currentDisplayTheme: DisplayTheme
    get() = enumValueOf(HelloKanjiDictionary.userPreferences.getString("currentDisplayTheme", "Dark")!!)

/** Saves the choice and applies its night mode. */
fun selectDisplayTheme(theme: DisplayTheme) {
    HelloKanjiDictionary.userPreferences.edit().putString("currentDisplayTheme", theme.name).apply()
    AppCompatDelegate.setDefaultNightMode(theme.displayMode)
}

/** True while the Dark theme is in force. */
val uiThemeIsDark: Boolean
    get() = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES

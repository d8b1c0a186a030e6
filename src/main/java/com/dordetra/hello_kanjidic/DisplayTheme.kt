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

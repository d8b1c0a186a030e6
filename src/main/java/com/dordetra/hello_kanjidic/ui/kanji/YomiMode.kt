package com.dordetra.hello_kanjidic.ui.kanji

/**
 * Reading modes offered by the yomi spinner; spinnerName is the text shown for each.
 */
enum class YomiMode(val spinnerName: String) {
    NoMode(""),
    KunMode("Kun"),
    MixedMode("Mixed"),
    OnMode("On");

    companion object {
        /** null when no mode has this spinner name */
        fun enumFromName(name: String) = values().firstOrNull { it.spinnerName == name }
    }
}

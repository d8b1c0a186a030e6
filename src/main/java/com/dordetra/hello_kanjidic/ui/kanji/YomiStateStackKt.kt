@file:JvmName("YomiStateStackKt")

package com.dordetra.hello_kanjidic.ui.kanji

// Possible mode selections for the mode spinner
val modeNames = listOf(
    YomiMode.NoMode.spinnerName,
    YomiMode.KunMode.spinnerName,
    YomiMode.MixedMode.spinnerName,
    YomiMode.OnMode.spinnerName
)

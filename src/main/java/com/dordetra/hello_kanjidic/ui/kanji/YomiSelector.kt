package com.dordetra.hello_kanjidic.ui.kanji

/**
 * Save a possible on or kun yomi selection.
 * You can
 *      - change between selections (yomiKey)
 *      - change between on/kun modes (possibleSelections.get(yomiKey))
 *      - View the yomi that can be added to the mode selection (possibleSelections.get(yomiKey))
 *
 *  The yomiKeys are the spinner names of NoMode, KunMode, MixedMode or OnMode
 */
data class YomiSelector(val mode: YomiMode,
                        var yomiKey: String = "",
                        // All possible selections for each Yomi Mode
                        val possibleSelections: MutableMap<String, MutableSet<String>> = mutableMapOf(),
                        val yoToYomi: MutableMap<String, MutableSet<String>> = mutableMapOf()
                    ) {
    /**
     * Starts in NoMode with an empty set for each of the Kun, Mixed and On keys. NoMode gets no
     * entry in possibleSelections, and yoToYomi starts empty.
     */
    constructor() :
            this(
                YomiMode.NoMode,
                YomiMode.NoMode.spinnerName,
                listOf(
                    YomiMode.KunMode,
                    YomiMode.MixedMode,
                    YomiMode.OnMode
                ).associate { it.spinnerName to mutableSetOf<String>() }.toMutableMap(),
                mutableMapOf()
            )
}

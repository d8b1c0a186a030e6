package com.dordetra.hello_kanjidic.kanji_utils

/**
 * File-private, so it doesn't clash with KanjiInfo's TAG in the same package.
 */
private const val TAG = "KanjiSelectionFilter"

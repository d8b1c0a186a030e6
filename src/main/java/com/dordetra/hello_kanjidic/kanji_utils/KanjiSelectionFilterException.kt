/*
 * Exception that carries only a message string.
 */
package com.dordetra.hello_kanjidic.kanji_utils

@Suppress("MemberVisibilityCanPrivate")
class KanjiSelectionFilterException( mess: String) : Exception(mess)

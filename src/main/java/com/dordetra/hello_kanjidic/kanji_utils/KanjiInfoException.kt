/*
 * Exception that carries only a message; KanjiInfo throws it when a kanji line fails to parse.
 */
package com.dordetra.hello_kanjidic.kanji_utils

class KanjiInfoException( exception: String) : Exception(exception)

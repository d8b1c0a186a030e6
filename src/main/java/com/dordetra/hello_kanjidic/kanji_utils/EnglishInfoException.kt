/*
 * Exception whose message is the given text, thrown by EnglishInfo for lines it cannot parse.
 */
package com.dordetra.hello_kanjidic.kanji_utils

class EnglishInfoException(exception: String) : Exception(exception)

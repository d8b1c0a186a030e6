/*
 * Holds a yomi mode as an integer and a key string.
 */
package com.dordetra.hello_kanjidic.kanji_utils

open class YomiInfoSelector(val mode:Int, val yomiKey: String)

package com.dordetra.hello_kanjidic.utilities

private const val TAG: String = "JapRegexUtils"

private val intArray = IntArray (2 * 1024)

val fullWidthHiraganaRegex  = Regex("""[\u3041-\u309F]""")
val fullWidthKatakanaRegex  = Regex("""[\u30A0-\u30FF]""")
/**
 * Each class matches one UTF-16 unit, so characters outside the BMP never match.
 */
val kanjiRegex              = Regex("""[\u3400-\u4DB5\u4E00-\u9FCB\uF900-\uFA6A]""")
val radicalsRegex           = Regex("""[\u2e80-\u2fd5]""")
val halfWidthKatakanaRegex  = Regex("""[\uFF71-\uFF9D]""")
val fullWidthAlphaNumRegex  = Regex("""[\uFF01-\uFF5E]""")
val japSymbolsRegex         = Regex("""[\u3001-\u303F]""")
val miscSymbolsRegex        = Regex("""[\u31F0-\u31FF\u3220-\u3243\u3280-\u32FE\u3300-\u337f]""")
/**
 * Matches space through tilde, the printable ASCII range.
 */
val asciiCharsRegex         = Regex("""[ -~]""")

/** Split a string into a list of unicode chars. */
fun String.codePointSplit(): List<String> {
    val codePointArr = mutableListOf<String>()
    var i = 0
    while (i < length) {
        // A surrogate pair stays together: "a𠀋" gives ["a", "𠀋"]. An empty string gives an empty
        // list.
        val endIdx = (if (hasSurrogatePairAt(i)) 2 else 1) + i
        codePointArr.add(substring(i, endIdx))
        i = endIdx
    }

    return codePointArr
}

/** Split a string into a set of unique unicode chars. */
fun String.codePointSplitToSet(): Set<String> {
    // toSet keeps first-seen order.
    return codePointSplit().toSet()
}

/** Extract all of the [Regex]-matched characters from a supplied
 * text string. */
fun Regex.extractToList(textIn: String): List<String> {
    return this.findAll(textIn).map{it.value}.toList()
}

/** Extract all of the uniquely [Regex]-matched characters from a supplied
 * text string. */
fun Regex.extractToSet(textIn: String): Set<String> {
    return this.findAll(textIn).map{it.value}.toSet()
}

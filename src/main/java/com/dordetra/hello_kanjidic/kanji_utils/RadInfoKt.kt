@file:JvmName("RadInfoKt")

package com.dordetra.hello_kanjidic.kanji_utils

/**
 * Log tag for file-level RadInfo code, with the same text RadInfo uses.
 */
private const val TAG = "RadInfo"

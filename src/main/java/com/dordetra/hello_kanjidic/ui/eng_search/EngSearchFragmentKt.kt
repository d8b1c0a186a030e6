package com.dordetra.hello_kanjidic.ui.eng_search

/**
 * Log tag for the fragment's messages.
 */
private const val TAG = "EngSearchFragment"

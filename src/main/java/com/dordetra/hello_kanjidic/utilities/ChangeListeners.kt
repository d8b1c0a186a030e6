/*
 * String message keys for the change-notification code; ChangeObserver emits SELECTABLE_CHANGED
 * whenever it becomes active.
 */
package com.dordetra.hello_kanjidic.utilities

/**
 * Message types
 *
 */
const val START_PROGRESS = "StartProgressBar"
const val STOP_PROGRESS  = "EndProgressBar"

const val RESET             = "SelectedReset"
const val SELECTED_CHANGED  = "SelectedChanged"
const val SELECTABLE_CHANGED     = "SelectableChanged"
const val KANJI_CAT_CHANGED = "SelectedKanjiCategoryChanged"

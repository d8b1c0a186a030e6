/*
 * Parses a month, day, year, hours and minutes string, with the fields split by any single
 * non-digit, into an epoch time through Calendar. An empty string means now, as formatted by
 * timeLocal(). The numeric constructor joins its fields with ":" and goes through the same
 * parsing. toString formats the stored millis with timeLocal's default pattern.
 */
package com.dordetra.hello_kanjidic.utilities

import java.util.Calendar

class TimeLocal(dateInfo: String) {

    private val month: Int
    private val day: Int
    private val year: Int
    private val hours: Int
    private val minutes: Int

    private val timeInMillis: Long

    init {
        val dateTimeString = if (dateInfo.isNotEmpty()) dateInfo else timeLocal()

        val pattern = """^\s*(\d{1,2})\D(\d{1,2})\D(\d{1,4})\D # month day year
(\d{1,2})\D(\d{1,2}) # hours (0..23), minutes(0..60)
"""

        // With COMMENTS, whitespace and #-notes in the pattern are ignored, so "5/3/24 9:07" gives
        // [5, 3, 24, 9, 7].
        val t = Regex(pattern, RegexOption.COMMENTS).find(dateTimeString)?.let {
            it.groupValues.drop(1).map { it.toInt() }
        } ?: listOf()

        if (t.isEmpty() || t.size != 5) {
            throw RuntimeException("Utils:LocalDate:Bad date string:\"" + dateInfo)
        }

        month = t[0]
        day = t[1]
        year = t[2]
        hours = t[3]
        minutes = t[4]

        // Calendar.MONTH is zero based
        timeInMillis = Calendar.getInstance()
            .fieldSet(Calendar.MONTH, month - 1)
            .fieldSet(Calendar.DAY_OF_MONTH, day)
            .fieldSet(Calendar.YEAR, year)
            .fieldSet(Calendar.HOUR_OF_DAY, hours)
            .fieldSet(Calendar.MINUTE, minutes)
            .timeInMillis
    }

    private fun Calendar.fieldSet(field: Int, value: Int): Calendar {
        this.set(field, value)
        return this
    }

    constructor(month: Int, day: Int, year: Int, hours: Int, minutes: Int): this(
      listOf(month, day, year, hours, minutes).joinToString(":")
    )

    override fun toString(): String {
        return timeLocal(timeInMillis)
    }
}

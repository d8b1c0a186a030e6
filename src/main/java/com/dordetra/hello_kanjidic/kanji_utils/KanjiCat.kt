/*
 * Defines the kanji categories and the sorting functions behind them. Each category pairs a
 * membership filter with a plain sort and an indexed sort. Every sort puts the selected kanji
 * first, in stroke-count order, and then the rest of the input set without the selected ones. The
 * indexed variants return character strings with a number string inserted wherever the stroke
 * count or grade changes, and those number strings serve as section headers. Jōyō orders the
 * remaining kanji by grade, and every other category orders them by stroke count.
 */
package com.dordetra.hello_kanjidic.kanji_utils

import com.dordetra.hello_kanjidic.ui.kanji.Kanji

// Kanji categories: a display title, a filter selecting member kanji,
// and functions sorting the kanji sets into a list and an indexed list.
enum class KanjiCat( val title : String,
                     val selectFilter: (Kanji) -> Boolean,
                     val sort: (Set<Kanji>, Set<Kanji>) -> List<Kanji>,
                     val indexedSort: (Set<Kanji>, Set<Kanji>) -> List<String>
)
{
   All("All kanji",
       { true },
       { included, selected -> sortedByStrokeCount(included, selected) },
       { included, selected -> sortedByStrokeCountIndexed(included, selected) }),
   Common("Common Kanji",
          { kanji -> kanji.isCommonKanji },
          { included, selected -> sortedByStrokeCount(included, selected) },
          { included, selected -> sortedByStrokeCountIndexed(included, selected) }),
   Joyo("Jōyō kanji",
        { kanji -> kanji.isJoyouKanji },
        { included, selected -> sortedByGrade(included, selected) },
        { included, selected -> sortedByGradeIndexed(included, selected) }),
   Jinmeiyo("Jinmeiyō",
            { kanji -> kanji.isJinmeiyoKanji },
            { included, selected -> sortedByStrokeCount(included, selected) },
            { included, selected -> sortedByStrokeCountIndexed(included, selected) }),
   Jlpt("JLPT levels",
        { kanji -> kanji.hasJlptGrade },
        { included, selected -> sortedByStrokeCount(included, selected) },
        { included, selected -> sortedByStrokeCountIndexed(included, selected) }),
   Frequency("Kanji with listed frequency",
             { kanji -> kanji.hasFrequency },
             { included, selected -> sortedByStrokeCount(included, selected) },
             { included, selected -> sortedByStrokeCountIndexed(included, selected) }),
   Heisig("Heisig kanji",
          { kanji -> kanji.hasHeisigMeaning },
          { included, selected -> sortedByStrokeCount(included, selected) },
          { included, selected -> sortedByStrokeCountIndexed(included, selected) });

   companion object {
      /**
       * Throws NoSuchElementException when no category has exactly this title.
       */
      fun catEnumFromTitle(title: String) = values().first { it.title == title }
   }
}

private val strokeCountCompare =
    Comparator<Kanji> { l, r ->
        when {
            // Equal stroke counts fall back to the unicode value, so two 3-stroke kanji come out
            // in code-point order.
            l.strokeCount != r.strokeCount -> l.strokeCount - r.strokeCount
            else -> l.unicode - r.unicode
        }
    }

private val kanjiGradeCompare =
    Comparator<Kanji> { l, r ->
        when {
            // Ordering is by grade, then stroke count, then unicode.
            l.grade != r.grade -> l.grade - r.grade
            l.strokeCount != r.strokeCount -> l.strokeCount - r.strokeCount
            else -> l.unicode - r.unicode
        }
    }

private fun kSort(
    k: Set<Kanji>,
) = k.sortedWith(strokeCountCompare)

internal fun sortedByStrokeCount(
    kanji: Set<Kanji>,
    selected: Set<Kanji>,
) = (kSort(
    selected
) + kSort(kanji).filter { !selected.contains(it) }).toMutableList()

private fun scSortToList(kanji: Set<Kanji>): MutableList<Kanji> {
    return kSort(kanji).toMutableList()
}

internal fun sortedByStrokeCountIndexed(
    kanji: Set<Kanji>,
    selected: Set<Kanji>,
): List<String> {
    val out = ArrayList<String>()
    // Starting at 0 means the first kanji gets a header unless its stroke count is 0.
    var strokeNum = 0
    for (k in sortedByStrokeCount(kanji, selected)) {
        // Selected kanji come first, so the count can fall back when the unselected part starts.
        // Selected counts 2 and 5 followed by an unselected 1 give the headers "2", "5" and "1".
        if (strokeNum != k.strokeCount) {
            out.add("${k.strokeCount}")
            strokeNum = k.strokeCount
        }
        out.add(k.char)
    }
    return out
}

internal fun sortedByGrade(
    kanji: Set<Kanji>,
    selected: Set<Kanji>,
): List<Kanji> = scSortToList(selected) +
        kanji.filter { !selected.contains(it) }.sortedWith(kanjiGradeCompare)

fun sortedByGradeIndexed(
    kanjiIn: Set<Kanji>,
    selected: Set<Kanji>,
): List<String> {
    val out = ArrayList<String>()
    // Selected kanji are emitted in stroke-count order with no grade header before them.
    val sel = scSortToList(selected)
    sel.forEach { out.add(it.char) }
    kanjiIn
        .filter { !selected.contains(it) }
        .sortedWith(kanjiGradeCompare)
        .let {
            // An unselected kanji of grade 0 at the start gets no header.
            var grade = 0
            for (k in it) {
                if (k.grade != grade) {
                    grade = k.grade
                    out.add("$grade")
                }
                out.add(k.char)
            }
        }
    return out
}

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
   /**
    * The filter accepts every kanji, so this category holds the whole set.
    */
   All("All kanji",
       { true },
       { included, hidden -> sortedByStrokeCount(included, hidden) },
       { included, hidden -> sortedByStrokeCountIndexed(included, hidden) }),
   Common("Common Kanji",
          { kanji -> kanji.isCommonKanji },
          { included, hidden -> sortedByStrokeCount(included, hidden) },
          { included, hidden -> sortedByStrokeCountIndexed(included, hidden) }),
   /**
    * The only category ordered by grade; every other one sorts by stroke count.
    */
   Joyo("Jōyō kanji",
        { kanji -> kanji.isJoyouKanji },
        { included, hidden -> sortedByGrade(included, hidden) },
        { included, hidden -> sortedByGradeIndexed(included, hidden) }),
   Jinmeiyo("Jinmeiyō",
            { kanji -> kanji.isJinmeiyoKanji },
            { included, hidden -> sortedByStrokeCount(included, hidden) },
            { included, hidden -> sortedByStrokeCountIndexed(included, hidden) }),
   Jlpt("JLPT levels",
        { kanji -> kanji.hasJlptGrade },
        { included, hidden -> sortedByStrokeCount(included, hidden) },
        { included, hidden -> sortedByStrokeCountIndexed(included, hidden) }),
   Frequency("Kanji with listed frequency",
             { kanji -> kanji.hasFrequency },
             { included, hidden -> sortedByStrokeCount(included, hidden) },
             { included, hidden -> sortedByStrokeCountIndexed(included, hidden) }),
   Heisig("Heisig kanji",
          { kanji -> kanji.hasHeisigMeaning },
          { included, hidden -> sortedByStrokeCount(included, hidden) },
          { included, hidden -> sortedByStrokeCountIndexed(included, hidden) });

   companion object {
      /**
       * Throws NoSuchElementException when no category has this exact title, case included. If two
       * titles match, the first declared wins, so titles must stay unique.
       */
      fun catEnumFromTitle(title: String) = values().first { it.title == title }
   }
}

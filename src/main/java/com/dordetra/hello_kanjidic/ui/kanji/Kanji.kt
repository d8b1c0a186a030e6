/*
 * Holds one kanji's dictionary entry and derives flags from its grade, frequency, JLPT grade and
 * Heisig entry.
 */
package com.dordetra.hello_kanjidic.ui.kanji

import com.dordetra.hello_kanjidic.kanji_utils.HeisigInfo

class Kanji (val char: String,
             private val _englishMeaning: String?,
             fourCorner       : String,
             val frequency: Int,
             val grade:     Int,
             halpbern: String,
             henshall: String,
             val jis        : String,
             val jlptGrade: Int,
             kanjiLearners : String,
             nelson        : String,
             newNelson     : String,
             val on_kun_yomi           : Set<String>,
             pinyin        : String,
             val radicals              : Set<String>,
             private val heisigKanji   : HeisigInfo.HeisigKanji?,
             skipCode      : String,
             val strokeCount           : Int,
             tuttleKanji        : String,
             tuttleKanjiKana    : String,
             val unicode            : Int
) {
   /**
    * Zero or less means no value, as for jlptGrade.
    */
   val hasFrequency = frequency > 0
   /**
    * Grades 1 to 8 are Jōyō, 9 and above Jinmeiyō, and 0 neither.
    */
   val isJinmeiyoKanji = grade >= 9
   val isJoyouKanji    = grade in 1..8
    val hasHeisigMeaning = heisigKanji != null
   /**
    * A kanji counts as common if it has a Heisig entry or a Jōyō grade (1 to 8).
    */
   val isCommonKanji = hasHeisigMeaning || isJoyouKanji
   val hasEnglishMeaning = _englishMeaning != null
   /**
    * A missing meaning becomes HeisigInfo.NUL, so use hasEnglishMeaning to tell the cases apart.
    */
   val englishMeaning = _englishMeaning ?: HeisigInfo.NUL
   val hasJlptGrade = jlptGrade > 0
   /**
    * Read on each access through the getter.
    */
   val heisigKeyword get() = heisigKanji?.keyPhrase ?: HeisigInfo.NUL
}

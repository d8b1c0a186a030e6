/*
 * Keeps one shared selection state for the kanji screens: the kanji category, the selected kanji,
 * the selected radicals, the stroke-count range and the Heisig, meaning and reading picks. Each
 * setter stores its new value, saves it to the kanji preferences and then starts
 * filterSelectableKanji. That background run narrows the category's kanji by every active pick and
 * rebuilds the selectable kanji, the selectable radicals and the current stroke range.
 * ChangedListeners then tells observers about the change. The companion initialize must run before
 * kanjiSelectionFilter is read. While the constructor is running, isInitialized() is false, so
 * saves and most notifiers do nothing.
 */
package com.dordetra.hello_kanjidic.kanji_utils

import android.content.Context
import android.util.Log
import com.dordetra.hello_kanjidic.HelloKanjiDictionary
import com.dordetra.hello_kanjidic.R
import com.dordetra.hello_kanjidic.ui.kanji.Kanji
import com.dordetra.hello_kanjidic.utilities.ChangedListeners
import com.dordetra.hello_kanjidic.utilities.KANJI_CAT_CHANGED
import com.dordetra.hello_kanjidic.utilities.RESET
import com.dordetra.hello_kanjidic.utilities.SELECTABLE_CHANGED
import com.dordetra.hello_kanjidic.utilities.SELECTED_CHANGED
import com.dordetra.hello_kanjidic.utilities.START_PROGRESS
import com.dordetra.hello_kanjidic.utilities.STOP_PROGRESS
import com.dordetra.hello_kanjidic.utilities.codePointSplitToSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

private const val TAG = "KanjiSelectionFilter"

/**
 * The constructor is private, so the only instance comes from the companion's initialize.
 */
class KanjiSelectionFilter private constructor() {

    private var index = 0
    /**
     * Null means the user has set no range: the stroke filter is skipped and each filter run sets
     * _currentScRange from the kanji it kept.
     */
    private var userSelectedScRange: IntRange? = null
    private val listenerLock = Any()
    /**
     * Shared KanjiInfo singleton; the first call anywhere reads the whole kanji file.
     */
    val kanjiInfo = KanjiInfo.initialize()

    // *** Selected kanji category and the radicals derived from the selected kanji ***
    private var _selectedKanjiRadicalsUnion = emptySet<String>()
    private var _selectedKanjiRadicalsIntersection = emptySet<String>()

    // *** Kanji selected by the user ***
    private var _selectedKanji: Set<Kanji> = emptySet()

    // *** Kanji Selectable by StrokeCount Range, then UserSelected, Selected, Radical, Heisig, etc. ***
    private var _selectableKanji: Set<Kanji> = mutableSetOf()
    /**
     * Holds either the user's range or, when none is set, the min..max strokes of the last
     * filtered list (0..0 when that list was empty).
     */
    private var _currentScRange = IntRange(0, 0)
    /**
     * Holds the stroke range of the whole dictionary, copied from KanjiInfo in init; it is used as
     * the current range when the user clears theirs.
     */
    var minMaxScRange = IntRange(0, 0)


    // *** Radicals
    private var _selectableRadicals = setOf<String>()
    private var _selectedRadicals = mutableSetOf<String>()
    /**
     * Reads selectedRadicals on each call, so it follows later toggles without being rebuilt.
     */
    val isSelectedRad = { rad: String -> selectedRadicals.contains(rad) }


    // *** Fetch a Single Kanji
    fun getKanji(kanji: String) = kanjiInfo.getSelectedCatKanji(kanji)

    // *** formatting ***
    fun kanjiDefFormatted(context: Context, kanji: String): String {
        // Uses the any-category lookup, so kanji outside the selected category still format; a
        // char missing from allKanjiMap throws there.
        val kanjiDef = kanjiInfo.getAnyCatKanji(kanji)
        return context.getString(
            R.string.kanji_def_format,
            kanjiDef.strokeCount,
            kanjiDef.on_kun_yomi,
            kanjiDef.englishMeaning,
            kanjiDef.heisigKeyword,
            kanjiDef.radicals
        )
    }

    /**
     * These three notifiers stay silent until the singleton is assigned, so nothing fires while it
     * is being built; the category and progress notifiers below have no such check.
     */
    fun resetNotifier() {
        if (KanjiSelectionFilter.isInitialized())
            ChangedListeners.changedListener.notifyListeners(RESET)
    }
    private fun selectedChangedNotifier() {
        if (KanjiSelectionFilter.isInitialized())
            ChangedListeners.changedListener.notifyListeners(SELECTED_CHANGED)
    }

    fun selectableChangedNotifier() {
        if (KanjiSelectionFilter.isInitialized())
            ChangedListeners.changedListener.notifyListeners(SELECTABLE_CHANGED)
    }
    fun selectedKanjiCategoryChanged() {
        ChangedListeners.changedListener.notifyListeners(KANJI_CAT_CHANGED)
    }
    fun startProgressBarNotifier() {
        ChangedListeners.changedListener.notifyListeners(START_PROGRESS)
    }
    private fun stopProgressBarNotifier() {
        ChangedListeners.changedListener.notifyListeners(STOP_PROGRESS)
    }
    // ***** Selectable Kanji *****
    private fun set_selectableKanji(kanji: Set<Kanji>) {
        Log.d(TAG, "_selectableKanji:${kanji.size} vs ${_selectableKanji.size}")
        synchronized(fileLock) {
            // Set equality compares contents, so a new set with the same kanji keeps the old
            // reference.
            if (_selectableKanji != kanji) {
                _selectableKanji = kanji
            }
        }
    }
    val selectableKanji: Set<Kanji> get() = synchronized(fileLock) { _selectableKanji }

    private fun putKanjiString(info: String, s: String = "") {
        HelloKanjiDictionary.putKanjiPrefsString(info, s)
    }

    // ***** Selected Kanji Category and Computed Derivatives *****
    var _selectedKanjiCategory = KanjiCat.Common
        set(newCat) {
            // Order matters: KanjiInfo's setter must refill selectedCategoryKanjiMap before its
            // values are copied as the new selectable set, and only then is the filter run
            // started.
            putKanjiString("selectedKanjiCategory", newCat.title)
            kanjiInfo._selectedKanjiCategory = newCat
            set_selectableKanji(kanjiInfo.selectedCategoryKanjiMap.values.toMutableSet())
            filterSelectableKanji()
            selectedKanjiCategoryChanged()
            field = newCat
        }
    val selectedKanjiCategory get() = _selectedKanjiCategory

    val selectedKanjiRadicalsUnion: Set<String> get() = _selectedKanjiRadicalsUnion
    val selectedKanjiRadicalsIntersection: Set<String> get() = _selectedKanjiRadicalsIntersection

    // ***** Selected Kanji *****
    private fun set_selectedKanji(newSelection: Set<Kanji>) {
        Log.d(TAG, "_selectedKanji:size: ${_selectedKanji.size} -> ${newSelection.size}")
        synchronized(fileLock) {
            // The progress start is sent even when the selection turns out unchanged.
            startProgressBarNotifier()
            if (newSelection != _selectedKanji) {
                _selectedKanji = newSelection
                saveKanjiSet("selectedKanji", newSelection)
                // Example: A has radicals {x,y} and B has {y,z}. The union is {x,y,z}. Taking A
                // out of it leaves {z} and taking B out leaves {x}, so radicalsNotInCommon is
                // {x,z} and the intersection is {y}. An empty selection makes both sets empty.
                var allRadicals = newSelection
                    .asSequence()
                    .map { it -> it.radicals }
                    .flatten()
                    .toSet()

                // radicals missing from at least one selected kanji
                val radicalsNotInCommon = newSelection
                    .map { it -> allRadicals - it.radicals }
                    .flatten()
                    .toSet()

                _selectedKanjiRadicalsUnion = allRadicals
                _selectedKanjiRadicalsIntersection = allRadicals - radicalsNotInCommon
                selectedChangedNotifier()
                selectableChangedNotifier()
            }
        }
    }
    val selectedKanji: Set<Kanji> get() = synchronized(fileLock){ _selectedKanji }
    fun selectKanji(kanji: Set<Kanji>) {
        synchronized(fileLock) {
            if(kanji.isNotEmpty()) {
                // Selected kanji are also added to the selectable set at once, so they show as
                // selectable even if the last filter run left them out.
                set_selectableKanji(_selectableKanji.union(kanji))
                set_selectedKanji(selectedKanji.union(kanji))
            }
        }
    }
    fun unselectKanji(kanji: Set<Kanji>) {
        synchronized(fileLock) {
            if(kanji.isNotEmpty()) {
                set_selectedKanji(selectedKanji - kanji)
            }
        }
    }
    fun toggleSelectedKanji(kanji: Kanji) {
        Log.d(TAG, "toggle:^${selectedKanji.size}")
        // Reads selectedKanji outside fileLock, then passes the whole new set to
        // set_selectedKanji, which does take the lock.
        val s = if(selectedKanji.contains(kanji)) {
            selectedKanji - kanji
        } else {
            selectedKanji + kanji
        }
        set_selectedKanji(s)
    }
    fun toggleSelectedKanji(kanji: String) {
        // The char must be in allKanjiMap, or the !! throws.
        toggleSelectedKanji(kanjiInfo.allKanjiMap[kanji]!!)
    }
    /**
     * Returns (selected count, selectable count).
     */
    fun getKanjiSelectionInfo() = selectedKanji.size to selectableKanji.size

    fun getUserSelectedScRange() = userSelectedScRange
    fun setUserSelectedScRange(range: IntRange?) {
        synchronized(fileLock) {
            Log.d(
                TAG,
                "userSelectedRange:changed = ${userSelectedScRange != range}, range = $range"
            )
            if (userSelectedScRange != range) {
                // Clearing the range with null makes the current range the full dictionary range,
                // for example 1..29 if those were the smallest and largest stroke counts read.
                val newRange = range ?: minMaxScRange
                set_currentScRange(newRange)
                userSelectedScRange = range
                // The range is saved as "first:last", or as "null" when cleared; restoreRange
                // reads back both forms.
                saveRange("userSelectedScRange", range)
                filterSelectableKanji()
            }
        }
    }

    private fun set_currentScRange(range: IntRange) = synchronized(fileLock){
        _currentScRange = range
        Log.d(TAG, "currentScRange=${range}")
    }
    fun getCurrentScRange() = synchronized(fileLock){ _currentScRange }



    // filtering selectable
    private fun set_selectableRadicals(rads: Set<String>) {
        if(_selectableRadicals!= rads) {
            _selectableRadicals = rads
        }
    }



    val selectableRadicals: Set<String> get() = synchronized(_selectableRadicals){ _selectableRadicals }
    val selectedRadicals: Set<String> get() = synchronized(_selectedRadicals){ _selectedRadicals }
    fun toggleSelectedRadical(rad: String) {
        synchronized(fileLock) {
            startProgressBarNotifier()
            // Mutates the same set instance that selectedRadicals returns, so callers holding
            // that set see the change.
            val selectedRads = _selectedRadicals
            // A radical already selected is removed, any other one is added.
            if (selectedRads.contains(rad)) {
                selectedRads.remove(rad)
            } else {
                selectedRads.add(rad)
            }
            saveKanjiStringSet("selectedRadicals", selectedRadicals)
            // No stroke range or selected-kanji change happens here; only the filter run updates
            // the selectable sets.
            filterSelectableKanji()
        }
    }

    /**
     * Returns (selected radical count, selectable radical count).
     */
    fun getRadSelectionInfo() = selectedRadicals.size to selectableRadicals.size

    fun updateSelectedByHeisig(newSelection: Pair<String, Set<Kanji>>) {
        set_selectedByHeisig(newSelection)
    }

    private var _selectedByHeisig = Pair("", setOf<Kanji>())
    fun set_selectedByHeisig(selected: Pair<String, Set<Kanji>>) {

        synchronized(lock) {
            // The pair's second set acts as a filter only when it is non-empty; an empty set turns
            // the Heisig filter off.
            _selectedByHeisig = selected
            filterSelectableKanji()
            HelloKanjiDictionary.putKanjiPairSet("selectedByHeisig", selected)
        }
    }
    val selectedByHeisig: Pair<String, Set<Kanji>> get() = _selectedByHeisig

    private var _selectableWithMeaning: Set<Kanji> = mutableSetOf<Kanji>()
    val selectableWithMeaning get() = _selectableWithMeaning
    private var _selectedByMeaning = Pair("", setOf<Kanji>())
    fun set_selectedByMeaning(selected: Pair<String, Set<Kanji>>) {
        synchronized(lock) {
            // Same rule as the Heisig pick: an empty set disables the meaning filter.
            _selectedByMeaning = selected
            filterSelectableKanji()
            HelloKanjiDictionary.putKanjiPairSet("selectedByMeaning", selected)
        }
    }
    val selectedByMeaning: Pair<String, Set<Kanji>> get() = _selectedByMeaning


    private var _selectableWithHeisig: Set<Kanji> = mutableSetOf<Kanji>()
    val selectableWithHeisig get() = _selectableWithHeisig


    private var _yomiSelectedKanji = setOf<String>()
    fun set_yomiSelectedKanji(sel: Set<String>) {
        // Holds kanji chars, not Kanji objects; the filter compares them with each kanji's char.
        if(sel != _yomiSelectedKanji) {
            _yomiSelectedKanji = sel
            this.filterSelectableKanji()
        }
    }
    val yomiSelectedKanji: Set<String> get() = _yomiSelectedKanji

    /**
     * True when the string starts with one or more digits: "12abc" gives true, "a12" gives false.
     */
    val isIndex = { s: String -> s.contains("""^\d+""".toRegex()) }

    private val filterLock = Any()

    fun <T> cmpLists(l: List<T>, r: List<T>): Boolean {
        // Returns true when the lists differ in size or in any element at the same position, and
        // false when they match.
        return if (l.size != r.size) true else l.indices.any { l[it] != r[it] }
    }

    // Recomputes the selectable kanji, radicals and stroke count range in the background.
    private fun filterSelectableKanji() {
        // Runs asynchronously, so callers return before the selectable set, radicals and stroke
        // range are recomputed; listeners learn of the result only through the "SelectableChanged"
        // notification at the end. Runs go one at a time in the order they start, so the last one,
        // which sees the latest selections, is the last to land.
        GlobalScope.launch(filterRuns) {
            Log.d(TAG, "filterSelectableKanji start")
            // Starts from the whole current category; each active pick below narrows the list
            // further, so all the picks must hold at once.
            var list = kanjiInfo.selectedCategoryKanjiMap.values.toList()
            val scRange = getUserSelectedScRange()
            if(scRange != null) {
                // Kanji the user selected stay in the list even when their stroke count is outside
                // the range.
                list = list.filter {
                    scRange.contains(it.strokeCount) ||
                            selectedKanji.contains(kanjiInfo.allKanjiMap[it.char])
                }
            }
            if (selectedRadicals.isNotEmpty()) {
                // All selected radicals are required: with {a,b} selected, a kanji that has only a
                // is dropped.
                list = list.filter { it.radicals.containsAll(selectedRadicals) }
            }
            if (yomiSelectedKanji.isNotEmpty()) {
                list =
                    list.filter { yomiSelectedKanji.contains(it.char) }
            }

            if (selectedByHeisig.second.isNotEmpty()) {
                val heisigSet = selectedByHeisig.second
                list = list.filter { heisigSet.contains(it) }
            }
            if (selectedByMeaning.second.isNotEmpty()) {
                val meaningSet = selectedByMeaning.second
                list = list.filter { meaningSet.contains(it) }
            }

            // Start values sized so the first kanji sets both bounds; with an empty list they are
            // never used, since the range falls back to 0..0 below.
            var minStroke = 900
            var maxStroke = 0
            var radicalSet = mutableSetOf<String>()
            var kanjiSet = mutableSetOf<Kanji>()
            list.forEach { kanji->
                var strokeCount = kanji.strokeCount
                if(strokeCount > maxStroke) maxStroke = strokeCount
                if(strokeCount < minStroke) minStroke = strokeCount
                radicalSet.addAll(kanji.radicals)
                kanjiSet.add(kanji)
            }
            set_selectableRadicals(radicalSet)
            set_selectableKanji(kanjiSet)
            // Both subsets come from the same filtered list, so they are always subsets of the new
            // selectable set.
            _selectableWithMeaning = list.filter { k -> k.hasEnglishMeaning }.toSet()
            Log.d(TAG, "meaningsMap:filterSelectableKanji:${_selectableWithMeaning.size} keys found")
            _selectableWithHeisig = list.filter { k -> k.hasHeisigMeaning }.toSet()
            // A user range, when set, is left as it is; only the automatic range follows the
            // filter. Example: strokes 4, 7 and 11 give 4..11.
            if (getUserSelectedScRange() == null) {
                val newRange =
                    if(list.isEmpty()) IntRange(0, 0)
                else IntRange(minStroke,maxStroke)
                set_currentScRange(newRange)
            }
            // Sent after every field has been written, so listeners read the finished results.
            selectableChangedNotifier()
        }

    }
    val lock = Any()


    private val fileLock = Any()

    // Restore saved selections and compute the initial selectable set.
    init {
        // All radicals stay selectable until the first filter run replaces them.
        set_selectableRadicals(RadInfo.initialize().allRadicals)
        putKanjiString("selectedRadicals")
        putKanjiString("selectedKanji")
        putKanjiString("userSelectedScRange", "null")
        putKanjiString("selectedByHeisig")
        putKanjiString("selectedByMeaning")


        // Assigning through the setter stores the category, refills the category map and starts a
        // filter run; "Common Kanji" is the title used when none was saved.
        _selectedKanjiCategory = (
            KanjiCat.catEnumFromTitle(
                HelloKanjiDictionary.getKanjiPrefsString(
                    "selectedKanjiCategory",
                    "Common Kanji"
                )
            )
        )
        // Assigned directly, so no filter run starts here; later runs pick up these radicals.
        _selectedRadicals = restoreKanjiStringSet("selectedRadicals").toMutableSet()
        // isInitialized() is still false here, so this selection is not saved again and no
        // selection notices are sent.
        set_selectedKanji(restoreKanjiSet("selectedKanji").toMutableSet())

        set_selectableKanji(kanjiInfo.selectedCategoryKanjiMap.values.toMutableSet())

        set_selectedByHeisig(restoreKanjiPairSet("selectedByHeisig"))
        set_selectedByMeaning(restoreKanjiPairSet("selectedByMeaning"))

        // Must come before the range restore, since a null range falls back to minMaxScRange.
        minMaxScRange = kanjiInfo.minMaxStrokeCount
        // A saved "null" equals the starting null, so nothing happens, and the filter run below
        // derives the current range.
        setUserSelectedScRange(restoreRange("userSelectedScRange"))
        filterSelectableKanji()


        selectableChangedNotifier()
        selectedKanjiCategoryChanged()
    }

    /**
     * Stores the chars joined with no separator; restoreKanjiSet splits them back by code point.
     */
    private fun saveKanjiSet(name: String, set: Set<Kanji>) {
        if(isInitialized()) {
            synchronized(lock) {
                putKanjiString(name,
                    set.joinToString("") { k -> k.char })
            }
        }


    }

    /**
     * A stored char missing from allKanjiMap makes the !! throw; that throw escapes the
     * constructor and initialize reports the failure.
     */
    private fun restoreKanjiSet(name: String) = synchronized(lock){
        HelloKanjiDictionary.getKanjiPrefsString(name, "")
            .codePointSplitToSet()
            .map { s -> kanjiInfo.allKanjiMap[s]!! }
            .toSet()
    }

    private fun saveKanjiStringSet(name: String, set: Set<String>) {
        if(isInitialized()) {
            synchronized(lock) {
                putKanjiString(name,
                    set.joinToString("") { it })
            }
        }
    }

    private fun restoreKanjiStringSet(name: String) = synchronized(lock) {
        HelloKanjiDictionary.getKanjiPrefsString(name, "")
            .codePointSplitToSet()
    }
    private fun restoreKanjiPairSet(name: String) = synchronized(lock) {
        HelloKanjiDictionary.getKanjiPairSet(name)
    }

    /**
     * Returns null when not yet initialized; otherwise it writes "first:last", or "null" for no
     * range.
     */
    private fun saveRange(name: String, range: IntRange?) = if(isInitialized()) {
        synchronized(lock) {
            putKanjiString(
                name,
                if (range == null) "null" else "${range.first}:${range.last}"
            )
        }
    } else null

    /**
     * Example: "3:12" becomes 3..12, and "null" or a missing entry becomes null.
     */
    private fun restoreRange(name: String): IntRange? = synchronized(lock){
        val content = HelloKanjiDictionary.getKanjiPrefsString(name, "null")
        if(content == "null") null else {
            Log.d("restoreRange", "range = \"$content\"")
            val r = content.split(":")
            IntRange(r[0].toInt(),r[1].toInt())
        }
    }
    companion object {

        /**
         * One shared dispatcher that runs at most one task at a time, so filter runs queue in the
         * order they were launched.
         */
        private val filterRuns = Dispatchers.Default.limitedParallelism(1)
        private lateinit var _kanjiSelectionFilter: KanjiSelectionFilter
        val kanjiSelectionFilter: KanjiSelectionFilter get() = _kanjiSelectionFilter
        /**
         * The backing field is assigned only after the constructor returns, so this is false
         * during init.
         */
        fun isInitialized() = ::_kanjiSelectionFilter.isInitialized
        val needsInit get() = !::_kanjiSelectionFilter.isInitialized
        private lateinit var initResults: Pair<Boolean, String>
        /**
         * If the constructor throws, the lateinit stays unset: needsInit remains true, and reading
         * kanjiSelectionFilter throws UninitializedPropertyAccessException.
         */
        internal fun initialize(): Pair<Boolean, String> {
            try {
                _kanjiSelectionFilter = KanjiSelectionFilter()
                initResults = true to "KanjiSelectionFilter: init successful"
            } catch (e: Exception) {
                initResults = false to "KanjiSelectionFilter: init failed:$e"
                Log.d(TAG, "KanjiSelectionFilter: init failed:",e)
            }
            return initResults
        }



        /**
         * All KanjiCat values, in declaration order.
         */
        private val kanjiCategories: List<KanjiCat> = KanjiCat.values().toList()
        fun getKanjiCategories() = kanjiCategories
        /**
         * Stored apart from the instance's _selectedKanjiCategory; setting one does not change the
         * other.
         */
        private var selectedCategory: KanjiCat? = null
        fun getSelectedCategory() = selectedCategory
        fun setSelectedCategory(cat: KanjiCat?) { selectedCategory = cat }

        private val lock = Any()

    }


    /**
     * The saved preferences are cleared first, then the in-memory state. Each setter that starts a
     * filter run adds to the queue, and the final run at the end sees every pick cleared.
     */
    fun reset() {
        putKanjiString("selectedRadicals", "")
        putKanjiString("selectedKanji", "")
        putKanjiString("userSelectedScRange", "null")
        putKanjiString("selectedByHeisig", "")
        putKanjiString("selectedByMeaning", "")
        putKanjiString("yomiSelectedKanji", "")
        set_selectableKanji(kanjiInfo.selectedCategoryKanjiMap.values.toMutableSet())
        // An empty selection also empties the radical union and intersection.
        set_selectedKanji(mutableSetOf<Kanji>())
        // Replaces the set instance, so sets that selectedRadicals returned earlier no longer
        // change.
        _selectedRadicals = mutableSetOf<String>()
        set_selectedByHeisig(Pair("", setOf<Kanji>()))
        set_selectedByMeaning( Pair("", setOf<Kanji>()))
        set_yomiSelectedKanji(emptySet())
        setUserSelectedScRange(null)
        filterSelectableKanji()
        resetNotifier()
    }
}

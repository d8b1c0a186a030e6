/*
 * Shows a list of kanji that can be narrowed by an English meaning search and a Heisig keyword
 * search, each with an autocomplete box. Each search turns its text into a set of matching kanji
 * and passes the text and the set to KanjiSelectionFilter as a pair. When
 * EngSearchViewModel.sortedChangedKanji changes, the visible list is refilled and both keyword
 * maps are rebuilt from the filter's selectable kanji, so autocomplete only offers keywords that
 * still yield kanji. List rows show selected kanji in a detailed layout with the search text
 * highlighted, and a click toggles a kanji's selection. Search texts and the list scroll position
 * are kept in companion fields between onPause and onResume.
 */
package com.dordetra.hello_kanjidic.ui.eng_search

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment

import com.dordetra.hello_kanjidic.Fonts
import com.dordetra.hello_kanjidic.R
import com.dordetra.hello_kanjidic.updateInfoButtons
import com.dordetra.hello_kanjidic.kanji_utils.EnglishInfo
import com.dordetra.hello_kanjidic.kanji_utils.KanjiInfo
import com.dordetra.hello_kanjidic.kanji_utils.KanjiSelectionFilter
import com.dordetra.hello_kanjidic.ui.kanji.Kanji
import com.dordetra.hello_kanjidic.utilities.clearTextView
import com.dordetra.hello_kanjidic.utilities.codePointSplit
import com.dordetra.hello_kanjidic.utilities.copyToClipboard
import com.dordetra.hello_kanjidic.utilities.DoubleClickListener
import com.dordetra.hello_kanjidic.utilities.fromHtml
import com.dordetra.hello_kanjidic.utilities.hideKeyboard
import com.dordetra.hello_kanjidic.utilities.ViewHolder

import kotlin.text.RegexOption.IGNORE_CASE

private const val TAG = "EngSearchFragment"

/**
 * Screen for finding kanji by English meaning or Heisig keyword; all views are looked up and wired
 * in onCreateView, so the lateinit fields are only usable after it has run.
 */
class EngSearchFragment : Fragment() {
    private lateinit var engSearchViewModel: EngSearchViewModel
    private lateinit var wordToKanji: MutableMap<String, Set<Kanji>>                                // map from english description to set of kanji
    private lateinit var meaningAutoComplete: AutoCompleteTextView                                  // autocomplete view
    private lateinit var heisigAutoComplete: AutoCompleteTextView
    private lateinit var engFragPrefs: SharedPreferences
    /**
     * Backing list shared with KanjiListAdapter; the sortedChangedKanji observer clears and
     * refills it in place, so the adapter keeps the same list object.
     */
    private val selectableKanjiList = mutableListOf<Kanji>()
    private lateinit var kanjiListView: ListView
    private lateinit var kanjiInfoButton: Button
    private lateinit var radInfoButton: Button
    private lateinit var englishInfoButton: Button
    private lateinit var meaningsSearch: EngSearchAutoComplete
    /**
     * Used by a row's single click to turn the row's character back into its Kanji through
     * allKanjiMap.
     */
    val kanjiInfo: KanjiInfo = KanjiInfo.initialize()
    private lateinit var heisigSearch: EngSearchAutoComplete
    // characters that mark the search text as a regular expression
    private val regexChars: Set<String> = "\\.[]{}()!?^$|".codePoints().toArray()
        .map { x: Int -> String(Character.toChars(x)) }.toSet()
    /**
     * Meaning word to the selectable kanji it describes; rebuilt on each sortedChangedKanji change
     * and holds only words with at least one selectable kanji.
     */
    private val meaningsMap: MutableMap<String, MutableSet<Kanji>> = mutableMapOf()
    /**
     * Heisig keyword to the selectable kanji that carry it; several kanji that share a keyword end
     * up under one key.
     */
    private val heisigMap: MutableMap<String, MutableSet<Kanji>> = mutableMapOf()
    private lateinit var kanjiFilterPrefs: SharedPreferences
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view model is taken from the activity, so it is shared with other fragments of the
        // same activity.
        engSearchViewModel = ViewModelProvider(requireActivity()).get(EngSearchViewModel::class.java)
        val root = inflater.inflate(R.layout.eng_search_fragment, container, false)
        wordToKanji = mutableMapOf()
        // Each kanji string is split by code point rather than by char, so a kanji stored as a
        // surrogate pair stays one Kanji.
        for ((word, kanjiString) in EnglishInfo.initialize().wordToKanji)
            wordToKanji[word] = kanjiInfo.splitByCodePointToKanjiSet(kanjiString)
        kanjiFilterPrefs = requireContext().getSharedPreferences("kanjiFilterPrefs", Context.MODE_PRIVATE)
        engFragPrefs = requireContext().getSharedPreferences("EngFragPrefs", Context.MODE_PRIVATE)
        kanjiInfoButton = root.findViewById(R.id.kanji_info_btn)
        // Pops the current destination before navigating, so switching between search screens does
        // not pile them up on the back stack.
        kanjiInfoButton.setOnClickListener {
            NavHostFragment.findNavController(this).let {
                it.popBackStack()
                it.navigate(R.id.kanji_search_home)
            }
        }

        radInfoButton = root.findViewById(R.id.rad_info_btn)
        radInfoButton.setOnClickListener {
            NavHostFragment.findNavController(this).let {
                it.popBackStack()
                it.navigate(R.id.rad_search_home)
            }
        }

        // MEANING
        meaningAutoComplete = root.findViewById(R.id.meaning_search_text)
        meaningsSearch = EngSearchAutoComplete(requireActivity(), meaningAutoComplete)
        // A dropdown pick is looked up exactly, since the entry text is itself a key of
        // meaningsMap; a pick that finds kanji becomes the meaning selection and the keyboard is
        // hidden in either case.
        meaningsSearch.onItemClickListener = AdapterView.OnItemClickListener { _, v, position, id ->
            (v as TextView).also { tv ->
                Log.d(TAG, "onItemClickListener: text:${tv.text},position = $position, id = $id")
                searchAutoCompleteMap(
                    tv.text.toString(),
                    meaningsMap,
                    true
                ).also { answer: Pair<String, Set<Kanji>> ->
                    if (answer.first.isNotEmpty()) {
                        KanjiSelectionFilter.kanjiSelectionFilter.set_selectedByMeaning(answer)
                        requireActivity().hideKeyboard(meaningAutoComplete).clearFocus()
                    }
                    requireActivity().hideKeyboard()
                }
            }
        }
        // Runs when EngSearchAutoComplete reports a search on its text view; unlike a dropdown
        // pick this matches as a substring or regular expression, so "wat" can select kanji under
        // both "water" and "waterfall".
        meaningsSearch.onSearchClicked = { view: View ->
            searchAutoCompleteMap(
                (view as AutoCompleteTextView).text.toString(),
                meaningsMap
            ).also { answer: Pair<String, Set<Kanji>> ->
                if (answer.first.isNotEmpty()) {
                    KanjiSelectionFilter.kanjiSelectionFilter.set_selectedByMeaning(answer)
                }
                requireActivity().hideKeyboard(meaningAutoComplete).clearFocus()
            }
        }
        root.findViewById<ImageButton>(R.id.meaning_search_clear).setOnClickListener {
            clearMeaningSearch(this)
        }
        // The search button does the same non-exact search as onSearchClicked, reading the text
        // straight from the meaning box.
        root.findViewById<ImageButton>(R.id.meaning_search_button).setOnClickListener {
            searchAutoCompleteMap(
                meaningAutoComplete.text.toString(),
                meaningsMap
            ).also { answer: Pair<String, Set<Kanji>> ->
                if (answer.first.isNotEmpty()) {
                    KanjiSelectionFilter.kanjiSelectionFilter.set_selectedByMeaning(answer)
                }
                requireActivity().hideKeyboard(meaningAutoComplete).clearFocus()
            }
        }

        // HEISIG
        heisigAutoComplete = root.findViewById(R.id.heisig_search_text)
        heisigSearch = EngSearchAutoComplete(requireActivity(), heisigAutoComplete)
        root.findViewById<ImageButton>(R.id.heisig_search_clear).setOnClickListener {
            clearHeisigSearch(this)
        }
        // Heisig counterpart of the meaning search button; the answer becomes the Heisig selection
        // only when some keyword matched.
        root.findViewById<ImageButton>(R.id.heisig_search_button).setOnClickListener {
            searchAutoCompleteMap(
                heisigAutoComplete.text.toString(),
                heisigMap
            ).also { answer: Pair<String, Set<Kanji>> ->
                if (answer.first.isNotEmpty()) {
                    KanjiSelectionFilter.kanjiSelectionFilter.set_selectedByHeisig(answer)
                    requireActivity().hideKeyboard(heisigAutoComplete).clearFocus()
                }
            }
        }

        heisigSearch = EngSearchAutoComplete(requireActivity(), heisigAutoComplete)
        // Exact lookup of the picked Heisig keyword, as with the meaning dropdown.
        heisigSearch.onItemClickListener = AdapterView.OnItemClickListener { _, v, position, id ->
            (v as TextView).also { tv ->
                Log.d(TAG, "onItemClickListener: text:${tv.text},position = $position, id = $id")
                searchAutoCompleteMap(
                    tv.text.toString(),
                    heisigMap,
                    true
                ).also { answer: Pair<String, Set<Kanji>> ->
                    if (answer.first.isNotEmpty()) {
                        KanjiSelectionFilter.kanjiSelectionFilter.set_selectedByHeisig(answer)
                        requireActivity().hideKeyboard(heisigAutoComplete).clearFocus()
                    }
                    requireActivity().hideKeyboard()
                }
            }
        }

        heisigSearch.onSearchClicked = { view: View ->
            searchAutoCompleteMap(
                (view as AutoCompleteTextView).text.toString(),
                heisigMap
            ).also { answer ->
                if (answer.first.isNotEmpty()) {
                    KanjiSelectionFilter.kanjiSelectionFilter.set_selectedByHeisig(answer)
                }
            }
        }

        kanjiListView = root.findViewById(R.id.selectable_kanji_list)
        // The adapter reads selectableKanjiList directly, so it must be notified after each
        // refill.
        val adapter = KanjiListAdapter(requireContext(), selectableKanjiList)
        kanjiListView.adapter = adapter
        englishInfoButton = root.findViewById(R.id.english_info_btn)
        EngSearchViewModel.selectedByMeaning.observe(viewLifecycleOwner) {
            Log.d(TAG, "selectedByMeaning:$it")
        }

        EngSearchViewModel.selectedByHeisig.observe(viewLifecycleOwner) {
            Log.d(TAG, "selectedByHeisig:$it")
        }

        // Main refresh: the list, both keyword maps and both autocomplete adapters are rebuilt
        // from the filter's current selectable sets, then the row views are redrawn.
        EngSearchViewModel.sortedChangedKanji.observe(viewLifecycleOwner) { sortedList ->
            // Before the filter has loaded there is nothing to list; its first change fills the list.
            if (!KanjiSelectionFilter.isInitialized()) return@observe
            selectableKanjiList.clear()
            selectableKanjiList.addAll(sortedList)
            meaningsMap.clear()
            // For each meaning word, its kanji are reduced to those still selectable by meaning;
            // for example if "river" maps to two kanji and only one is selectable, meaningsMap
            // gets "river" to that one kanji, and a word with none gets no key.
            EnglishInfo.initialize().wordToKanji.keys.map { word ->
                wordToKanji[word]!!.intersect(KanjiSelectionFilter.kanjiSelectionFilter.selectableWithMeaning)
                    .also { cl: Set<Kanji> ->
                        if (cl.isNotEmpty()) {
                            if (meaningsMap[word] == null) {
                                meaningsMap[word] = mutableSetOf()
                            }
                            meaningsMap[word]!!.addAll(cl)
                        }
                    }
            }
            Log.d(TAG, "meaningsMap:${meaningsMap.keys.size} keys")

            meaningsSearch.updateAdapter(
                requireContext(),
                meaningsMap.keys.sorted()
            )

            heisigMap.clear()
            // Groups selectable kanji by their Heisig keyword with getOrPut, creating each
            // keyword's set on first sight.
            KanjiSelectionFilter.kanjiSelectionFilter.selectableWithHeisig.map { kanji ->
                heisigMap.getOrPut(kanji.heisigKeyword) { mutableSetOf() }.add(kanji)
            }
            heisigSearch.updateAdapter(requireContext(), heisigMap.keys.sorted())
            adapter.notifyDataSetChanged()
            updateInfoButtons(requireContext(), kanjiInfoButton, radInfoButton, englishInfoButton)
        }

        // The flag is set back to false before clearing, because LiveData hands its current value
        // to each new observer and a true left in place would clear both searches again the next
        // time this view is created.
        EngSearchViewModel.selectableReset.observe(viewLifecycleOwner) {
            if (it) {
                EngSearchViewModel.selectableReset.value = false
                clearHeisigSearch(this)
                clearMeaningSearch(this)
            }
        }

        // Same one-shot pattern as selectableReset: the flag is consumed and the rows are redrawn
        // so selection colours and highlights follow the filter.
        EngSearchViewModel.selectedChanged.observe(viewLifecycleOwner) {
            Log.d(TAG, "SELECTED_CHANGED:$it")
            if (it) {
                EngSearchViewModel.selectedChanged.value = false
                adapter.notifyDataSetChanged()
            }
        }
        return root
    }

    /**
     * Empties the meaning box and its saved text, so onResume does not bring the old search back,
     * then gives the filter an empty pair, which matches no kanji and so removes meaning
     * highlights.
     */
    private fun clearMeaningSearch(engSearchFragment: EngSearchFragment) {
        engSearchFragment.also { fragment: EngSearchFragment ->
            fragment.requireActivity().hideKeyboard(fragment.meaningAutoComplete)
                .clearTextView().also { meaningSearchBacking = "" }
        }
        KanjiSelectionFilter.kanjiSelectionFilter.set_selectedByMeaning(Pair("", setOf()))
    }

    /**
     * Heisig counterpart of clearMeaningSearch, with the same ordering and reasons.
     */
    private fun clearHeisigSearch(engSearchFragment: EngSearchFragment) {
        engSearchFragment.also { fragment: EngSearchFragment ->
            fragment.requireActivity().hideKeyboard(fragment.heisigAutoComplete)
                .clearTextView().also { heisigSearchBacking = "" }
        }
        KanjiSelectionFilter.kanjiSelectionFilter.set_selectedByHeisig(Pair("", setOf()))
    }

    /**
     * Finds the keys of termsMap that match autoText and returns autoText with the union of their
     * kanji, or an empty text and set when nothing matched; callers treat an empty first value as
     * "no result".
     */
    private fun searchAutoCompleteMap(
        autoText: String,
        termsMap: Map<String, MutableSet<Kanji>>,
        exact: Boolean = false,
    ): Pair<String, Set<Kanji>> {
        // Any of the characters in regexChars makes the text a regular expression; for example
        // "^wat" is used as a pattern, so it only matches keys starting with "wat".
        val autoTextRegex = autoText.codePointSplit().intersect(regexChars).isNotEmpty()
        val matches = mutableSetOf<String>()
        // Plain text is escaped and matched case-insensitively anywhere in a key, so "Sun" matches
        // "sunset" and "Sunday".
        val kanjiMatches = Regex(Regex.escape(autoText), IGNORE_CASE)
        // A malformed pattern such as "(" makes Regex throw; the dialog shows the exception,
        // matches stays empty and the no-match toast follows as well.
        try {
            if (exact) matches.add(autoText)
            else {
                if (autoTextRegex) termsMap.keys.filter { k: String ->
                    Regex(autoText, IGNORE_CASE).containsMatchIn(k)
                }.toSet().also { matches.addAll(it) }
                else termsMap.keys.filter { k: String ->
                    kanjiMatches.containsMatchIn(k)
                }.toSet().also { matches.addAll(it) }
            }
        } catch (e: Exception) {
            requireActivity().apply {
                AlertDialog.Builder(this).apply {
                    setTitle("search failed")
                    setMessage("Encountered exception: $e")
                    setPositiveButton("done") { d: DialogInterface, _: Int ->
                        d.dismiss()
                    }
                    show()
                }
            }
        }

        // Union of the kanji of all matched keys; a kanji listed under two matched keys appears
        // once.
        val kanjiAnswer = mutableSetOf<Kanji>()
        matches.map { s ->
            kanjiAnswer.addAll(termsMap[s]!!)
        }
        // An empty answer brings a toast and the empty pair, so callers leave the current
        // selection unchanged.
        return if (kanjiAnswer.isNotEmpty()) Pair(autoText, kanjiAnswer)
        else {
            // toast out "no matches found for $autoText"
            Toast.makeText(
                requireContext(),
                "$autoText: No matches found",
                Toast.LENGTH_LONG
            ).show()
            Pair("", setOf())
        }
    }

    /**
     * Text and scroll position go into companion fields, which outlive this fragment's views and
     * are read back in onResume.
     */
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        // save the contents of the autoComplete searches
        // save scroll position of kanji list
        heisigSearchBacking = heisigAutoComplete.text.toString()
        meaningSearchBacking = meaningAutoComplete.text.toString()
        scrollState = kanjiListView.onSaveInstanceState()
        requireActivity().hideKeyboard()
    }

    /**
     * Refreshes the info buttons and restores the saved search texts and list position;
     * scrollState is null until onPause has run once, so the first resume skips the scroll
     * restore.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        updateInfoButtons(requireContext(), kanjiInfoButton, radInfoButton, englishInfoButton)
        requireActivity().hideKeyboard()
        // restore the contents of the autoComplete searches
        heisigAutoComplete.setText(heisigSearchBacking)
        meaningAutoComplete.setText(meaningSearchBacking)
        scrollState?.also {
            kanjiListView.onRestoreInstanceState(it)
        }
    }

    /**
     * Row adapter for the selectable kanji; it reuses row views and rebinds a row only when
     * needed, using the counter in notifyDataSetChanged.
     */
    inner class KanjiListAdapter(
        val context: Context,
        private val items: List<Kanji>
    ) : BaseAdapter() {
        /**
         * A new row view gets an EngViewHolder as its tag, holding the click behaviour and the row
         * layout; a reused convertView keeps its holder, so the click setup is done once per view.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item: Kanji = getItem(position)
            // mayBeView 如果為空，建立view 並建立 tag 並設定onClickListener，
            //    不為空則呼叫getTag
            // setView
            val v = convertView ?: LayoutInflater.from(context)
                .inflate(R.layout.selectable_kanji_list_item, parent, false)
                .also { newView ->
                    newView.tag = EngViewHolder("", position, object : DoubleClickListener {
                        // Toggles the clicked kanji in the filter; the Kanji is found by character
                        // through allKanjiMap.
                        override fun onSingleClick(view: View, vh: ViewHolder) {
                            vh.position = -1
                            KanjiSelectionFilter.kanjiSelectionFilter
                                .toggleSelectedKanji(kanjiInfo.allKanjiMap[vh.kanji]!!)
                        }

                        // A double click copies the row's character to the clipboard instead of
                        // toggling it.
                        override fun onDoubleClick(view: View, vh: ViewHolder) {
                            requireActivity().copyToClipboard(vh.kanji)
                        }
                    }, newView as LinearLayout)
                }.also {
                    // Row clicks are handed to the holder stored in the view's tag, which holds
                    // the listener created above.
                    it.setOnClickListener { v: View ->
                        val engViewHolder = v.tag as EngViewHolder
                        engViewHolder.onClick(v)
                    }
                }
            val vh = (v.tag as EngViewHolder)
            // The holder is rebound only when this row's position or kanji has changed, or the
            // list was notified since its last bind, as selections and highlights may have changed.
            // onSingleClick sets position to -1 so that the next getView redraws the toggled row.
            if (vh.position != position || vh.kanji != item.char || vh.notified != notified) {
                vh.kanji = item.char
                vh.position = position
                vh.notified = notified
                v.tag = setView(vh, position, item)
            }

            return v
        }

        /** Counts the notifications, so that getView rebinds the rows bound before the last one. */
        private var notified = 0

        /**
         * Raising the counter makes the stored notified value of every bound holder out of date,
         * so each visible row is rebound on its next getView.
         */
        override fun notifyDataSetChanged() {
            notified++
            super.notifyDataSetChanged()
        }

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Kanji = items[position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Fills the row for one kanji: it formats the meaning, highlights the active search text,
         * and shows either the selected or the normal layout.
         */
        private fun setView(vhIn: EngViewHolder, kanjiPositionIn: Int, kanji: Kanji): EngViewHolder {
            vhIn.also { vh: EngViewHolder ->
                vh.position = kanjiPositionIn
                val svLayout = vh.layout.findViewById<ConstraintLayout>(R.id.selected_view)
                val nvLayout = vh.layout.findViewById<ConstraintLayout>(R.id.normal_view)

                val svKanjiTv = vh.layout.findViewById<TextView>(R.id.kanji_tv)
                val svMiscTv = vh.layout.findViewById<TextView>(R.id.kanji_misc_tv)
                val svMeaningTv = vh.layout.findViewById<TextView>(R.id.kanji_meaning_tv)
                var meaningText = kanji.englishMeaning
                var heisigText = kanji.heisigKeyword
                // Adds a space after each comma that is directly followed by a non-space, one pair
                // per pass; for example "water,river" becomes "water, river".
                while (meaningText.contains(Regex(""",\S"""))) Regex(""",(\S)""", IGNORE_CASE)
                    .find(meaningText)!!.groupValues.also { match ->
                        meaningText = meaningText.replace(match[0], ", ${match[1]}")
                    }
                // The stored meaning search text is used as a pattern wrapped in one group; the
                // first match is coloured green in HTML wherever that text occurs, so "riv" in
                // "water, river" becomes green "riv" followed by "er". A search with groups of its
                // own gives more than two values and is not highlighted.
                if (kanji in KanjiSelectionFilter.kanjiSelectionFilter.selectedByMeaning.second)
                    (KanjiSelectionFilter.kanjiSelectionFilter.selectedByMeaning.first).also { filterString: String ->
                        Regex("(${filterString})", IGNORE_CASE).find(meaningText)?.groupValues?.also { match ->
                            if (match.size == 2) {
                                meaningText = meaningText.replace(
                                    match[1],
                                    "<font color=\"#00FF00\">${match[1]}</font>"
                                )
                            }
                        }
                    }
                // Same highlighting as for meanings, applied to the Heisig keyword with the Heisig
                // search text.
                if (kanji in KanjiSelectionFilter.kanjiSelectionFilter.selectedByHeisig.second)
                    (KanjiSelectionFilter.kanjiSelectionFilter.selectedByHeisig.first)
                        .also { filterString: String ->
                            Regex("(${filterString})", IGNORE_CASE).find(heisigText)?.groupValues
                                ?.also { match ->
                                    if (match.size == 2) {
                                        heisigText = heisigText.replace(
                                            match[1],
                                            "<font color=\"#00FF00\">${match[1]}</font>"
                                        )
                                    }
                                }
                        }
                // Kanji in the filter's selectedKanji get the detailed layout with kanji font,
                // colour and misc info; all others get the compact layout.
                if (kanji in KanjiSelectionFilter.kanjiSelectionFilter.selectedKanji) {
                    svLayout.visibility = View.VISIBLE
                    nvLayout.visibility = View.GONE
                    svKanjiTv.text = kanji.char
                    svKanjiTv.typeface = Fonts.kanjiFont
                    // The hint colour is captured once per holder; zero means it has not been
                    // captured yet.
                    if (vh.defaultColor == 0)
                        vh.defaultColor = svKanjiTv.currentHintTextColor

                    svKanjiTv.setTextColor(
                        if (kanji in KanjiSelectionFilter.kanjiSelectionFilter.selectedKanji)
                            Color.GREEN
                        else vh.defaultColor
                    )
                    // Non-Joyo kanji are drawn at half opacity.
                    svKanjiTv.alpha = if (kanji.isJoyouKanji) 1.0f else 0.5f
                    svMeaningTv.text = meaningText.fromHtml()
                    // The misc line gets stroke count, readings, the possibly highlighted Heisig
                    // text and radicals; fromHtml turns the font tags into colour.
                    svMiscTv.text = (
                        context.getString(
                            R.string.kanji_misc_info,
                            kanji.strokeCount,
                            kanji.on_kun_yomi,
                            heisigText,
                            kanji.radicals.toString()
                        )
                    ).fromHtml()
                } else {
                    // Compact layout: the character plus a two-line "Meaning:" and "Heisig:" text;
                    // trimMargin removes the indent up to the bar on the second line.
                    svLayout.visibility = View.GONE
                    nvLayout.visibility = View.VISIBLE
                    vh.layout.findViewById<TextView>(R.id.normal_char_tv).text = kanji.char
                    vh.layout.findViewById<TextView>(R.id.normal_meaning_tv).text =
                        (
                            """Meaning:$meaningText
                    |Heisig:$heisigText"""
                                .trimMargin()
                        ).fromHtml()
                }
            }

            return vhIn
        }

        /**
         * Holder kept in each row view's tag; kanji and position record what the row shows, with
         * -1 meaning not yet bound, and notified records the adapter counter at the last bind.
         */
        private inner class EngViewHolder(
            override var kanji: String = "",
            override var position: Int = -1,
            override var doubleClickListener: DoubleClickListener,
            var layout: LinearLayout,
            var defaultColor: Int = 0,
            var notified: Int = -1
        ) : ViewHolder(kanji, position, doubleClickListener)
    }

    /**
     * Saved search texts and list scroll position; being companion fields, they survive a new
     * fragment instance and are shared by all instances.
     */
    companion object {
        private var meaningSearchBacking: String = ""
        private var heisigSearchBacking: String = ""
        private var scrollState: Parcelable? = null
    }
}

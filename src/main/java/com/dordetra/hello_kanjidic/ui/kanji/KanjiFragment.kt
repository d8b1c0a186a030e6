/*
 * Shows a grid of kanji buttons that the user narrows with three filters: a text search, a
 * stroke-count range chosen with two spinners, and a reading (yomi) selector that drills down one
 * level at a time. User actions are passed to the shared KanjiSelectionFilter, and the fragment
 * redraws whenever KanjiViewModel publishes a new CurrentKanjiInfo or a selection change. Reading
 * levels live on a stack of YomiSelector entries: each spinner choice pushes an entry, a
 * background coroutine fills it with getYomi, and the spinner is then refreshed on the main
 * thread. Stroke-count and scroll state are kept in the companion object, so they outlive any
 * single view of this fragment. When a dictionary part still needs loading, loadKanjiInfo runs in
 * the background and reports its progress through a StatusCB dialog.
 */
package com.dordetra.hello_kanjidic.ui.kanji

import android.content.Context.MODE_PRIVATE
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.setPadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.dordetra.hello_kanjidic.Fonts
import com.dordetra.hello_kanjidic.R
import com.dordetra.hello_kanjidic.uiThemeIsDark
import com.dordetra.hello_kanjidic.updateInfoButtons
import com.dordetra.hello_kanjidic.kanji_utils.EnglishInfo
import com.dordetra.hello_kanjidic.kanji_utils.HeisigInfo
import com.dordetra.hello_kanjidic.kanji_utils.KanjiInfo
import com.dordetra.hello_kanjidic.kanji_utils.KanjiSelectionFilter
import com.dordetra.hello_kanjidic.kanji_utils.RadInfo
import com.dordetra.hello_kanjidic.kanji_utils.getYomi
import com.dordetra.hello_kanjidic.utilities.DoubleClickListener
import com.dordetra.hello_kanjidic.utilities.KanjiAdapter
import com.dordetra.hello_kanjidic.utilities.SELECTED_CHANGED
import com.dordetra.hello_kanjidic.utilities.START_PROGRESS
import com.dordetra.hello_kanjidic.utilities.ViewHolder
import com.dordetra.hello_kanjidic.utilities.clearTextView
import com.dordetra.hello_kanjidic.utilities.copyToClipboard
import com.dordetra.hello_kanjidic.utilities.enable
import com.dordetra.hello_kanjidic.utilities.hideKeyboard
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class KanjiFragment : Fragment() {

    private lateinit var kanjiViewModel: KanjiViewModel

    val TAG = "KanjiFragment"
    lateinit var spinnerTv: AppCompatTextView
    private lateinit var handler: Handler

    /**
     * Set in onCreateView; reading prefs before then throws, because the backing field is
     * lateinit.
     */
    private lateinit var _prefs: SharedPreferences
    private val prefs get() = _prefs

    /**
     * Replaced by each value the observer receives; the adapter's lambdas read this field at call
     * time, so notifyDataSetChanged always draws the newest snapshot.
     */
    private lateinit var currentKanjiInfo: CurrentKanjiInfo
    private lateinit var kanjiAdapter: KanjiAdapter

    private lateinit var yomiSpinner: AppCompatSpinner
    private lateinit var title: AppCompatTextView

    private lateinit var minSpinner: AppCompatSpinner
    private lateinit var maxSpinner: AppCompatSpinner

    private lateinit var minSpinnerAdapter: ArrayAdapter<String>
    private lateinit var maxSpinnerAdapter: ArrayAdapter<String>
    private lateinit var yomiSpinnerAdapter: ArrayAdapter<String>

    private lateinit var strokeCountEnable: SwitchCompat
    private lateinit var yomiEnableSw: SwitchCompat

    private lateinit var yomiBackBtn: ImageButton
    private lateinit var yomiReset: ImageButton
    private lateinit var yomiPrompt: TextView
    private lateinit var yomiSelectors: List<YomiSelector>

    private lateinit var englishInfoButton: Button
    private lateinit var radInfoButton: Button
    private lateinit var kanjiGrid: GridView

    private lateinit var kanjiSearchTv: EditText
    private lateinit var kanjiSearchClear : ImageButton
    private lateinit var kanjiDoSearch: AppCompatImageButton

    private lateinit var kanjiInfoButton: Button
    private lateinit var kanjiProgressBar: FrameLayout

    private var isActive = false
    /**
     * Backing list of yomiSpinnerAdapter, changed in place so that the adapter sees the changes.
     * Index 0 is a status entry, never a reading choice.
     */
    private var yomiSpinnerValues: MutableList<String> = ArrayList()

    /**
     * updateYomiSelection reaches this stack through the fragment and always reads its last entry.
     */
    val yomiStack = YomiStateStack.yomiStateStack
    /**
     * A color resource id, not a color value; it is resolved with ContextCompat.getColor where it
     * is used.
     */
    val tvColor: Int = if (uiThemeIsDark) R.color.white else R.color.black
    private var currentYomiMap: Map<String, Set<String>> = emptyMap()

    /**
     * With an empty stack, a default YomiSelector supplies the top-level choices. Entry 0 shows
     * "⋯" when there is no key, key plus "⋯" while more than one choice remains, and "key <<" when
     * only one does. For example, key "k" with choices ka and ki gives ["k⋯", "ka", "ki"], whose
     * size of 3 enables the spinner; a single choice gives two entries, so the spinner is
     * disabled.
     */
    fun updateYomiSpinner() {
        val selector =
            if (yomiStack.isEmpty()) YomiSelector() else yomiStack.last()
        val spinnerName = selector.mode.spinnerName
        yomiPrompt.text = getString(R.string.yomi_mode, spinnerName)
        currentYomiMap = selector.possibleSelections

        yomiSpinnerValues.clear()
        yomiSpinnerValues.addAll(currentYomiMap.keys.sorted())
        yomiSpinnerValues.add(
            0, if (selector.yomiKey.isEmpty()) "\u22ef" else {
                if (selector.possibleSelections.size > 1) selector.yomiKey + "\u22ef"
                else "${selector.yomiKey} <<"
            }
        )
        // Position 0 makes YomiSpinnerCallback return at once, so resetting the spinner here
        // pushes nothing onto the stack.
        yomiSpinner.setSelection(0)
        yomiSpinner.enable(yomiSpinnerValues.size > 2)
        yomiSpinnerAdapter.notifyDataSetChanged()
    }

    /**
     * Only the stack and the spinner are reset here; the reset button clears the filter's reading
     * set separately.
     */
    private fun yomiInit() {
        yomiStack.clear()
        yomiBackBtn.isEnabled = false
        yomiSpinner.enable(true)
        updateYomiSpinner()
        yomiPrompt.text = getString(R.string.yomi_mode, yomiSpinnerAdapter.getItem(0))
    }

    /**
     * Goes back one reading level. The spinner is enabled first, but updateYomiSpinner may disable
     * it again. If the pop empties the stack, only the spinner is refreshed and the filter is not
     * touched.
     */
    private fun yomiBack() {
        yomiSpinner.enable(true)
        if (yomiStack.isNotEmpty()) {
            yomiStack.pop()
            updateYomiSpinner()
            if (yomiStack.isNotEmpty()) {
                // After popping, the kanji of the new top entry's key are re-applied: every kanji
                // its choices hold. The first entry has no key, so no reading filter is left.
                val set = yomiStack.last().let { if (it.yomiKey.isEmpty()) null else it.possibleSelections.values.flatten().toSet() }
                KanjiSelectionFilter.kanjiSelectionFilter.apply {
                    set_yomiSelectedKanji(set ?: mutableSetOf())
                }
            }
        }
    }

    /**
     * Each edit stores the whole field text under "kanjiSearchString", which onCreateView reads
     * back when the view is built again.
     */
    private fun textChangedListener() =
        object : TextWatcher {
            override fun beforeTextChanged(seq: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(seq: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(ed: Editable) {
                prefs.edit().putString("kanjiSearchString", ed.toString()).apply()
            }
        }

    /**
     * chunked(1) splits the text into one-char strings, keeps those that are keys of allKanjiMap,
     * and maps them to their entries. For example, "日a本日" yields the entries for 日 and 本 once
     * each. If nothing matches, the filter is not called and the current selection stays. The
     * result is always true, so the editor action counts as handled.
     */
    private fun searchKanji(): Boolean {
        val kanjiInfo = KanjiInfo.initialize()
        kanjiSearchTv.text.chunked(1).filter { kanjiInfo.allKanjiMap.contains(it) }
            .map { kanjiInfo.allKanjiMap[it]!! }.toSet().let {
                if (it.isNotEmpty()) KanjiSelectionFilter.kanjiSelectionFilter.selectKanji(it)
            }
        return true
    }

    private val DOUBLE_CLICK_TIME = 300L
    /**
     * Overwritten with the default text color of every button that newButton creates.
     */
    private var defaultButtonColor = Color.WHITE
    /**
     * The button factory passed to KanjiAdapter. Both click handlers cast the button's tag to
     * ViewHolder, so a tag must be set before any click arrives.
     */
    private val newButton: (String) -> Button = { kanji ->
        // grid index labels are not entries of the kanji map
        val isIndex = { s: String -> !KanjiInfo.initialize().allKanjiMap.containsKey(s) }
        Button(requireContext()).apply {
            setBackgroundResource(R.drawable.border_bg)
            typeface = Fonts.kanjiFont
            text = kanji
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.kanji_btn_text))
            setPadding(0)
            defaultButtonColor = textColors.defaultColor
            // Returning true consumes the long press, so no ordinary click follows it; index
            // labels get no dialog.
            setOnLongClickListener {
                val vh = (it as Button).tag as ViewHolder
                if (!isIndex(vh.kanji)) EnlargeKanjiDialog(vh.kanji).show(
                    parentFragmentManager,
                    "enlargeDialog"
                )
                true
            }
            setOnClickListener { (it.tag as ViewHolder).onClick(it) }
        }
    }

    /**
     * Receives three ranges: the current stroke range, the user's chosen range (null when the user
     * has chosen none), and the full span the spinners list. The spinners accept input only while
     * a user range exists. The values are stored in the companion object, so the switch handler
     * can replay them later.
     */
    private fun strokeCountUpdate(
        newScRange: IntRange,
        newUserScRange: IntRange?,
        newMinMaxScRange: IntRange
    ) {
        Log.d(TAG, "strokeCountUpdate($newScRange, $newUserScRange, $newMinMaxScRange)")
        minSpinner.enable(newUserScRange != null)
        maxSpinner.enable(newUserScRange != null)
        // Both spinner adapters share spinnerRange, so it is rebuilt in place, and only when it
        // changes. "%3d" pads each value, so 5 becomes "  5"; ScSpinnerCallback trims the padding
        // before toInt.
        newMinMaxScRange.map { String.format("%3d", it) }.let { newRange ->
            if (newRange != spinnerRange) {
                spinnerRange.clear()
                spinnerRange.addAll(newRange)
            }
        }
        // Spinner position is the stroke count's place in newMinMaxScRange. For example, a range
        // of 5..12 in a list that starts at 1 selects positions 4 and 11.
        if (newUserScRange != null) {
            minSpinner.setSelection(newUserScRange.first - newMinMaxScRange.first)
            maxSpinner.setSelection(newUserScRange.last - newMinMaxScRange.first)
        } else {
            minSpinner.setSelection(newScRange.first - newMinMaxScRange.first)
            maxSpinner.setSelection(newScRange.last - newMinMaxScRange.first)
            // When the switch is on but no user range exists yet, the current range is sent to the
            // filter as the user range.
            if (strokeCountEnable.isChecked)
                KanjiSelectionFilter.kanjiSelectionFilter.setUserSelectedScRange(newScRange)
        }
        minSpinnerAdapter.notifyDataSetChanged()
        maxSpinnerAdapter.notifyDataSetChanged()
        strokeCountRange = newScRange
        userSelectedScRange = newUserScRange
        minMaxScRange = newMinMaxScRange
    }

    /**
     * Held once for every instance of the class, so this state survives when the fragment's view
     * is destroyed and built again.
     */
    companion object {
        private var scrollState: Parcelable? = null
        private var strokeCountIsChecked = false
        private var strokeCountRange: IntRange
        private var userSelectedScRange: IntRange?
        private var minMaxScRange: IntRange
        private var spinnerRange : MutableList<String> = mutableListOf("0")
        private var rangeToPosition: MutableMap<Int, Int> = mutableMapOf(0 to 0)

        /**
         * 0..0 and the single "0" entry give the spinners one valid item before any real data
         * arrives.
         */
        init {
            strokeCountRange = 0..0; userSelectedScRange = null; minMaxScRange = 0..0
        }
    }

    /**
     * Building one shows the dialog at once, so it must be built on the main thread. Initializers
     * run top to bottom: statusTv must exist before dialog() uses it, and the positive button can
     * only be read after dialog() has created the dialog.
     */
    inner class StatusCB {
        var statusTv = TextView(requireContext())

        private fun dialog(): AlertDialog {
            val dialog = AlertDialog.Builder(requireContext())
                .setTitle(R.string.init_kanji_info)
                .setView(statusTv)
                .setPositiveButton(R.string.continue_str) { dialog: DialogInterface, _:Int ->
                    dialog.dismiss()
                }.create()
            dialog.show()
            return dialog
        }

        init {
            statusTv.setPadding(10)
            statusTv.setTextIsSelectable(true)
        }

        private val statusDialog = dialog()
        val positiveButton: Button = statusDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val messQue: MutableList<String> = mutableListOf()

        /**
         * Continue starts disabled and dimmed; updateStatus turns it on with the final report.
         */
        init {
            positiveButton.isEnabled = false
            positiveButton.alpha = 0.5f
            positiveButton.isAllCaps = false
            positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        }

        /**
         * Called from the loading coroutine; it moves to MainScope because statusTv and the button
         * may only be touched on the main thread.
         */
        fun statusCB(initResults : Pair<Boolean, String>) {
            val (done, message) = initResults
            MainScope().launch {
                updateStatus(this@StatusCB, message, done)
            }
        }

    }

    /**
     * The snapshot that KanjiViewModel.currentKanjiInfo publishes. A null userSelectedScRange
     * means the user has no stroke-count filter.
     */
    data class CurrentKanjiInfo(
        var indexedSortedKanjiList: List<String>,
        var selectedKanji: Set<Kanji>,
        var minMaxScRange: IntRange,
        var currentScRange: IntRange,
        var userSelectedScRange: IntRange?
    )

    /**
     * Each stroke spinner gets its own instance. Choosing a max below the min, or a min above the
     * max, moves the other spinner to the same position: with min at 8 and max set to 5, min
     * becomes 5, giving 5..5. The range is sent to the filter only while the switch is on and a
     * user range already exists.
     */
    inner class ScSpinnerCallback : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {
        }

        override fun onItemSelected(
            parent: AdapterView<*>,
            view: View?,
            position: Int,
            id: Long
        ) {
            Log.d("SpinnerCallback", "onItemSelected:view = ${
                if(view == null) "null" else String.format("0x%08x", view.id)
            } position = $position")
            if (view != null) {
                if (strokeCountEnable.isChecked) {
                    if (parent == maxSpinner) {
                        if (minSpinner.selectedItemPosition > position) minSpinner.setSelection(position)
                    } else {
                        if (maxSpinner.selectedItemPosition < position) maxSpinner.setSelection(position)
                    }

                    val min = (minSpinner.selectedItem as String).trim().toInt()
                    val max = (maxSpinner.selectedItem as String).trim().toInt()
                    if (userSelectedScRange != null) KanjiSelectionFilter.kanjiSelectionFilter
                        .setUserSelectedScRange(min..max)
                }
            }
            // Repaints the selected text with the theme color; view may be null, so the check
            // comes first.
            if (view != null) {
                val tv: AppCompatTextView = view as AppCompatTextView
                Log.d(TAG, "tv.id = ${String.format("0x%08x", tv.id)}, text = ${tv.text}")
                tv.setTextColor(ContextCompat.getColor(parent.context, if (uiThemeIsDark) R.color.white else R.color.black))
            }
        }
    }

    /**
     * Position 0 is the status entry, so it is ignored. On an empty stack, the chosen item must be
     * the name of a YomiMode, because the !! throws otherwise. On deeper levels, the filter is
     * narrowed to the kanji listed under the key before a selector with the same mode and that key
     * is pushed.
     */
    inner class YomiSpinnerCallback() : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {
            Log.d(TAG, "on nothing selected")
        }

        override fun onItemSelected(
            parent: AdapterView<*>,
            view: View?,
            position: Int,
            id: Long
        ) {
            Log.d("YomiSpinnerCallback", "onItemSelected:view = ${
                if(view == null) "null" else String.format("0x%08x", view.id)
            } position = $position")
            val spinnerTv : TextView? = parent.findViewById<TextView>(R.id.spinner_tv)
            if(spinnerTv != null) {
                spinnerTv.setTextColor(ContextCompat.getColor(requireContext(), tvColor))
            }
            if (position == 0) {
                return
            }
            val key = yomiSpinnerAdapter.getItem(position) as String
            Log.d(
                TAG,
                "yomi spinner callback:selected=$key, ${KanjiSelectionFilter.kanjiSelectionFilter.yomiSelectedKanji}"
            )
            if (yomiStack.isEmpty()) {
                yomiStack.push(YomiSelector(YomiMode.enumFromName(key)!!))
            } else {
                KanjiSelectionFilter.kanjiSelectionFilter.apply {
                    set_yomiSelectedKanji(yomiStack.last().possibleSelections[key]!!)
                }
                yomiStack.push(
                    YomiSelector(
                        yomiStack.last().mode, key
                    )
                )
            }
            yomiBackBtn.isEnabled = yomiStack.isNotEmpty()
            // The new top entry is filled by getYomi away from the click handler;
            // updateYomiSelection then refreshes the spinner on the main thread.
            GlobalScope.launch {
                updateYomiSelection(this@KanjiFragment)
            }
        }
    }

    /**
     * The order matters: the adapter is built before the observers that notify it, prefs is set
     * before the saved search is restored, and the yomi adapter exists before yomiInit reads item
     * 0. KanjiViewModel.currentKanjiInfo must already hold a value, because of the !! below.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        val root = inflater.inflate(R.layout.kanji_fragment, container, false)

        kanjiViewModel =
            ViewModelProvider(this).get(KanjiViewModel::class.java)

        kanjiGrid = root.findViewById(R.id.kanji_selector_grid)
        currentKanjiInfo = KanjiViewModel.currentKanjiInfo.value!!
        // Each lambda reads the currentKanjiInfo field when it runs, not the snapshot present at
        // this point.
        kanjiAdapter = KanjiAdapter(
            { currentKanjiInfo.indexedSortedKanjiList },
            { kanji -> currentKanjiInfo.selectedKanji.contains(KanjiInfo.initialize().allKanjiMap[kanji]) },
            newButton, { kanjiLabel(it) },
            null,
            object : DoubleClickListener {
                // A single tap toggles the kanji in the filter; a double tap copies it to the
                // clipboard instead.
                override fun onSingleClick(view: View, vh: ViewHolder) {
                    KanjiSelectionFilter.kanjiSelectionFilter.toggleSelectedKanji(vh.kanji)
                }
                override fun onDoubleClick(view: View, vh: ViewHolder) {
                    requireActivity().copyToClipboard(vh.kanji)
                }
            }
        )
        kanjiGrid.adapter = kanjiAdapter


        kanjiInfoButton = root.findViewById(R.id.kanji_info_btn)
        radInfoButton = root.findViewById(R.id.rad_info_btn)

        _prefs = requireActivity().getSharedPreferences("userPreferences", MODE_PRIVATE)

        kanjiSearchTv = root.findViewById(R.id.kanji_search_text)
        kanjiSearchTv.typeface = Fonts.kanjiFont
        kanjiSearchTv.addTextChangedListener(textChangedListener())
        kanjiSearchTv.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchKanji()
                requireActivity().hideKeyboard(kanjiSearchTv)
                true
            } else {
                false
            }
        }
        // The text watcher is already attached, so restoring the saved text writes that same value
        // back to prefs.
        kanjiSearchTv.setText(prefs.getString("kanjiSearchString", ""))

        kanjiSearchClear = root.findViewById(R.id.kanji_search_clear)
        kanjiSearchClear.setOnClickListener {
            prefs.edit().putString("kanjiSearchString", "").apply()
            requireActivity().hideKeyboard(kanjiSearchTv).clearTextView()
        }
        kanjiDoSearch = root.findViewById(R.id.kanji_search_button)
        kanjiDoSearch.setOnClickListener {
            searchKanji()
            requireActivity().hideKeyboard(kanjiSearchTv)
        }

        // Popping this fragment first means the search screen replaces it rather than being
        // stacked above it.
        radInfoButton.setOnClickListener {
            NavHostFragment.findNavController(this).let {
                it.popBackStack()
                it.navigate(R.id.rad_search_home)
            }
        }
        englishInfoButton = root.findViewById(R.id.english_info_btn)
        englishInfoButton.setOnClickListener {
            NavHostFragment.findNavController(this).let {
                it.popBackStack()
                it.navigate(R.id.eng_search_home)
            }
        }

        title = root.findViewById(R.id.stroke_count_title)
        minSpinner = root.findViewById(R.id.min_strokecount)
        minSpinnerAdapter = ArrayAdapter(root.context, R.layout.spinner_textview, spinnerRange)
        minSpinner.adapter = minSpinnerAdapter
        minSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        minSpinner.onItemSelectedListener = ScSpinnerCallback()

        maxSpinner = root.findViewById(R.id.max_strokecount)
        maxSpinnerAdapter = ArrayAdapter(root.context, R.layout.spinner_textview, spinnerRange)
        maxSpinner.adapter = maxSpinnerAdapter
        maxSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        maxSpinner.onItemSelectedListener = ScSpinnerCallback()

        strokeCountEnable = root.findViewById<SwitchCompat>(R.id.stroke_count_enable)
        // Switching off while a user range exists clears it in the filter. Every other case
        // replays the stored ranges; switching on with no user range thus sends the current range
        // to the filter through strokeCountUpdate.
        strokeCountEnable.setOnClickListener {
            strokeCountIsChecked = (it as SwitchCompat).isChecked;
            if(!it.isChecked && userSelectedScRange != null) {
                KanjiSelectionFilter.kanjiSelectionFilter.setUserSelectedScRange(null)
            } else {
                strokeCountUpdate(
                    strokeCountRange,
                    userSelectedScRange,
                    minMaxScRange
                )
            }
        }

        yomiPrompt = root.findViewById(R.id.yomi_prompt)
        yomiBackBtn = root.findViewById(R.id.yomi_back)
        yomiBackBtn.setOnClickListener { yomiBack() }
        yomiReset = root.findViewById(R.id.yomi_reset)
        // Clears both the reading stack and the filter's reading set, unlike yomiBack.
        yomiReset.setOnClickListener { yomiInit(); KanjiSelectionFilter.kanjiSelectionFilter.set_yomiSelectedKanji(emptySet()) }
        yomiSpinner = root.findViewById(R.id.yomi_spinner)
        yomiSpinnerAdapter = ArrayAdapter(root.context, R.layout.spinner_textview, yomiSpinnerValues)
        yomiSpinner.adapter = yomiSpinnerAdapter
        yomiSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        yomiSpinner.onItemSelectedListener = YomiSpinnerCallback()
        yomiInit()

        // Each new snapshot redraws the grid and the info buttons, sets the switch on exactly when
        // a user range exists, and resets the spinners.
        KanjiViewModel.currentKanjiInfo.observe(viewLifecycleOwner) {  currentKanjiInfo ->
            this.currentKanjiInfo = currentKanjiInfo
            kanjiAdapter.notifyDataSetChanged()
            updateInfoButtons(requireContext(), kanjiInfoButton, radInfoButton, englishInfoButton)
            strokeCountEnable.isEnabled = KanjiSelectionFilter.isInitialized()
            strokeCountEnable.isChecked = currentKanjiInfo.userSelectedScRange != null
            strokeCountUpdate(currentKanjiInfo.currentScRange, currentKanjiInfo.userSelectedScRange, currentKanjiInfo.minMaxScRange)
        }

        kanjiViewModel.kanjiChanged.observe(viewLifecycleOwner) {
            Log.d(TAG, "KanjiViewModel.KanjiChangeObserver:$it")
            // For SELECTED_CHANGED, the grid is made visible only after its next layout pass; the
            // listener removes itself, so it runs once. START_PROGRESS needs no action here.
            when (it.second) {
                SELECTED_CHANGED -> {
                    kanjiAdapter.notifyDataSetChanged()

                    // wait for the grid to finish its layout pass
                    kanjiGrid.viewTreeObserver.run {
                        val obs = object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                removeOnGlobalLayoutListener(this)
                                this@KanjiFragment.kanjiGrid.visibility = View.VISIBLE
                            }
                        }
                        addOnGlobalLayoutListener(obs)
                    }
                }
                START_PROGRESS -> {
                }
            }
        }

        // selectableReset acts as a one-shot flag: setting it back to false keeps the reset from
        // running again when LiveData delivers the latest value to a new observer.
        KanjiViewModel.selectableReset.observe(viewLifecycleOwner) {
            if(it) {
                KanjiViewModel.selectableReset.value = false
                yomiInit()
                strokeCountEnable.isChecked = false
                strokeCountIsChecked = false;
            }
        }

        // The dialog is built here on the main thread, and the loading then runs in a GlobalScope
        // coroutine.
        if (HeisigInfo.needsInit || RadInfo.needsInit || EnglishInfo.needsInit || KanjiInfo.needsInit || KanjiSelectionFilter.needsInit) {
            val cb =  StatusCB()
            GlobalScope.launch {
                loadKanjiInfo(cb)
            }
        }


        return root
    }

    /**
     * The scroll position goes into the companion object, so a later instance can restore it in
     * onResume.
     */
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        scrollState = kanjiGrid.onSaveInstanceState()
        requireActivity().hideKeyboard(kanjiSearchTv)
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        updateInfoButtons(requireContext(), kanjiInfoButton, radInfoButton, englishInfoButton)
        // Reapplies the switch state saved in the companion object by the click handler and the
        // reset observer.
        strokeCountEnable.isChecked = strokeCountIsChecked
        if (scrollState != null) {
            kanjiGrid.onRestoreInstanceState(scrollState)
        }
    }
}

/**
 * Loads each part of the dictionary in turn and reports its result to the status dialog. The last
 * report is marked done only when every part has loaded; a failed part ends the load.
 */
fun loadKanjiInfo(cb: KanjiFragment.StatusCB) {
    // The order is fixed: Heisig, radicals, English, kanji, then the selection filter.
    listOf(
        { HeisigInfo.initialize().initResults },
        { RadInfo.initialize().initResults },
        { EnglishInfo.initialize().initResults },
        { KanjiInfo.initialize().initResults },
        { KanjiSelectionFilter.initialize() }
    ).forEach { load ->
        val (loaded, message) = load()
        // Every part's message is sent with done false. After a failed part, no done report
        // follows, so Continue stays disabled.
        cb.statusCB(false to message)
        if (!loaded) return
    }
    cb.statusCB(true to "Dictionary ready.")
    // The filter's own notifications were held back while it was being built.
    KanjiSelectionFilter.kanjiSelectionFilter.selectableChangedNotifier()
}

/** Adds the message to the status dialog; done enables its Continue button. */
fun updateStatus(statusCB: KanjiFragment.StatusCB, message: String, done: Boolean) {
    // The whole log is rejoined on each call, so statusTv always shows every message in the order
    // it arrived.
    statusCB.messQue.add(message)
    statusCB.statusTv.text = statusCB.messQue.joinToString("\n")
    if (done) {
        statusCB.positiveButton.isEnabled = true
        statusCB.positiveButton.alpha = 1f
    }
}

/** Fills the top reading selector, then shows its choices in the reading spinner. */
fun updateYomiSelection(fragment: KanjiFragment) {
    // Called on a background thread; the stack must be non-empty, because last() throws otherwise.
    // Callers push an entry first.
    getYomi(fragment.yomiStack.last())
    MainScope().launch { fragment.updateYomiSpinner() }
}

/** The grid's alpha for an item: kanji outside Jōyō are dimmed, as in EnlargeKanjiDialog. */
fun kanjiLabel(kanji: String): Float =
    if (KanjiInfo.initialize().allKanjiMap[kanji]?.isJoyouKanji == false) 0.5f else 1f

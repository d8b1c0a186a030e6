/*
 * Drives a radical-picking screen with two grids, one showing the radicals of selected kanji and
 * one showing every selectable radical, both fed by KanjiAdapter instances whose list lambdas read
 * the fragment's currentRadInfo. A click in either grid toggles that radical in the shared
 * KanjiSelectionFilter singleton. The fragment learns of changes only through the LiveData on
 * RadicalsViewModel's companion: each emission replaces currentRadInfo, updates the grid's
 * visibility, refreshes both adapters and redraws the info buttons. The radical grid's scroll
 * position is kept in a companion field between onPause and onResume, and imageInfo supplies
 * drawable ids for the few radicals drawn as images.
 */
package com.dordetra.hello_kanjidic.ui.radicals

import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.dordetra.hello_kanjidic.Fonts
import com.dordetra.hello_kanjidic.R
import com.dordetra.hello_kanjidic.kanji_utils.KanjiSelectionFilter
import com.dordetra.hello_kanjidic.kanji_utils.RadInfo
import com.dordetra.hello_kanjidic.uiThemeIsDark
import com.dordetra.hello_kanjidic.updateInfoButtons
import com.dordetra.hello_kanjidic.utilities.DoubleClickListener
import com.dordetra.hello_kanjidic.utilities.KanjiAdapter
import com.dordetra.hello_kanjidic.utilities.ViewHolder

class RadicalsFragment : Fragment() {
    private val TAG = "radSelectionGrid"
    /**
     * The getter reads the singleton on every access, so each use sees the filter's current
     * instance.
     */
    val kanjiSelectionFilter get() = KanjiSelectionFilter.kanjiSelectionFilter

    /**
     * Returns a drawable id only for radicals listed in imageInfo under the active font style, and
     * null for all others. Selection takes precedence over theme: "心" selected under gothic gives
     * u5fc3_gothic_sel whatever the theme. Under mincho, a radical found only in the gothic table,
     * such as "⺹", also gives null.
     */
    private fun radImageId(radical: String, isSelected: Boolean): Int? {
        return if (Fonts.fontIsGothic) {
            if (isSelected) imageInfo["gothic"]!![radical]?.selectedImage
            else if (uiThemeIsDark) imageInfo["gothic"]!![radical]?.darkImage
            else imageInfo["gothic"]!![radical]?.lightImage
        } else {
            when {
                isSelected -> imageInfo["mincho"]!![radical]?.selectedImage
                uiThemeIsDark -> imageInfo["mincho"]!![radical]?.darkImage
                else -> imageInfo["mincho"]!![radical]?.lightImage
            }
        }
    }

    private lateinit var radSelectAdapter: KanjiAdapter
    private lateinit var selectedKanjiGridAdapter: KanjiAdapter
    private lateinit var selectedKanjiGrid: GridView
    private lateinit var radSelectionGrid: GridView
    private lateinit var radInfoButton: Button
    private lateinit var kanjiInfoButton: Button
    private lateinit var englishInfoButton: Button

    /**
     * Starts with four empty sets, so both grids list nothing until the first LiveData emission
     * replaces this value.
     */
    internal var currentRadInfo = CurrentRadInfo(setOf(), setOf(), setOf(), setOf())
    private lateinit var radicalsViewModel: RadicalsViewModel

    /**
     * Each click first copies the filter's current selectableRadicals into the ViewHolder's
     * validator and then calls its onClick. The validator therefore reflects the latest selection
     * rather than the state when the button was made. The cast requires the view's tag to hold a
     * ViewHolder when the click arrives.
     */
    private fun newButton(radical: String) = Button(requireContext()).apply {
        text = radical
        typeface = Fonts.kanjiFont
        setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            this.resources.getDimension(R.dimen.kanji_btn_text)
        )
        setBackgroundResource(R.drawable.border_bg)
        setOnClickListener { view ->
            (view.tag as ViewHolder).apply {
                validator = kanjiSelectionFilter.selectableRadicals
            }
            (view.tag as ViewHolder).onClick(view)
        }
    }

    /**
     * Hides the selected-kanji grid entirely (GONE, not INVISIBLE) whenever the union of selected
     * kanji radicals is empty, so it takes no layout space.
     */
    private fun updateSelectedKanjiGridVisibility() {
        if (currentRadInfo.selectedKanjiRadsUnion.isNotEmpty()) selectedKanjiGrid.visibility =
            GridView.VISIBLE
        else selectedKanjiGrid.visibility = GridView.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        radicalsViewModel =
            ViewModelProvider(this).get(RadicalsViewModel::class.java)
        val root = inflater.inflate(R.layout.radicals_fragment, container, false)

        radInfoButton = root.findViewById(R.id.rad_info_btn)
        kanjiInfoButton = root.findViewById(R.id.kanji_info_btn)
        englishInfoButton = root.findViewById(R.id.english_info_btn)
        // Popping before navigating swaps this screen for the kanji search screen instead of
        // stacking the two.
        kanjiInfoButton.setOnClickListener {
            findNavController().popBackStack()
            findNavController().navigate(R.id.kanji_search_home)
        }
        root.findViewById<Button>(R.id.english_info_btn).setOnClickListener {
            findNavController().popBackStack()
            findNavController().navigate(R.id.eng_search_home)
        }

        // The RadInfo instance is captured by both adapters' list lambdas and used for every sort.
        RadInfo.initialize().let { radInfo ->

            //-- selectedKanji grid
            selectedKanjiGrid = root.findViewById(R.id.selected_kanji_grid)
            // The lambda reads the currentRadInfo field each time it runs, so assigning a new
            // value and calling notifyDataSetChanged is enough for the adapter to pick up the new
            // sets.
            selectedKanjiGridAdapter = KanjiAdapter(
                indexedList = { radInfo.radsIndexedSort(
                    currentRadInfo.selectedKanjiRadsUnion,
                    currentRadInfo.selectedKanjiRadsIntersection
                )},
                isSelectedKanji = { s -> kanjiSelectionFilter.selectedKanjiRadicalsIntersection.contains(s) },
                buttonCreator = ::newButton,
                buttonImageId = ::radImageId,
                doubleClickListener = object : DoubleClickListener {
                    // Toggling only changes the shared filter; this grid is refreshed later, when
                    // the observer receives new data.
                    override fun onSingleClick(view: View, vh: ViewHolder) {
                        kanjiSelectionFilter.toggleSelectedRadical(vh.kanji)
                    }

                    // Double clicks are accepted but do nothing in this grid.
                    override fun onDoubleClick(view: View, vh: ViewHolder) {
                    }
                }
            ).also { selectedKanjiGrid.setAdapter(it) }

            // With a fresh fragment the union is still empty here, so the grid starts hidden until
            // data arrives.
            updateSelectedKanjiGridVisibility() // sets visibility

            //-- radical select grid
            radSelectionGrid = root.findViewById<GridView>(R.id.rad_selecteor_grid)
            // Lists the selectable radicals, with the currently selected radicals passed alongside
            // to radsIndexedSort.
            radSelectAdapter = KanjiAdapter(
                indexedList = { radInfo.radsIndexedSort(
                    currentRadInfo.selectableRads,
                    currentRadInfo.selectedRads
                )},
                isSelectedKanji = { s -> kanjiSelectionFilter.selectedRadicals.contains(s) },
                buttonCreator = ::newButton,
                buttonImageId = ::radImageId,
                doubleClickListener = object : DoubleClickListener {
                    // Uses the same toggle as the other grid, so a radical clicked in either place
                    // changes the same selection.
                    override fun onSingleClick(view: View, vh: ViewHolder) {
                        kanjiSelectionFilter.toggleSelectedRadical(vh.kanji)
                    }

                    override fun onDoubleClick(view: View, vh: ViewHolder) {
                    }
                }
            ).also {
                // The observer is registered only after this point, so both adapters and both
                // grids exist before any emission can touch them.
                radSelectionGrid.setAdapter(it)
            }

            //-- views have been setup, now observe viewModel for radical info
            RadicalsViewModel.currentRadInfo.observe(
                viewLifecycleOwner,
                Observer { it ->
                    currentRadInfo = it!!

                    // Visibility is set before the adapters are notified, so a grid that becomes
                    // visible is filled from the new data.
                    updateSelectedKanjiGridVisibility()

                    // Both adapters are refreshed on every emission, because either set pair may
                    // have changed.
                    radSelectAdapter.notifyDataSetChanged()
                    selectedKanjiGridAdapter.notifyDataSetChanged()

                    // The info buttons are redrawn on each emission as well as in onResume, so
                    // they track selection changes made while the screen is shown.
                    updateInfoButtons(
                        requireContext(),
                        kanjiInfoButton,
                        radInfoButton,
                        englishInfoButton
                    )

                }
            )
        }

        return root
    }

    override fun onPause() {
        super.onPause()
        // Stores the radical grid's scroll state in the companion, where it outlives this fragment
        // instance.
        scrollState = radSelectionGrid.onSaveInstanceState()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")

        updateInfoButtons(
            requireContext(),
            kanjiInfoButton,
            radInfoButton,
            englishInfoButton
        )
        // Before the first pause nothing has been saved, so restoring is skipped and the grid
        // keeps its default position.
        if (scrollState != null) {
            radSelectionGrid.onRestoreInstanceState(scrollState)
        }
    }

    companion object {
        /**
         * As a companion field this is shared by every RadicalsFragment instance in the process,
         * not tied to one view.
         */
        private var scrollState: Parcelable? = null
    }

    /**
     * Holds the four radical sets that one LiveData emission delivers, each read by an adapter
     * lambda or by the visibility check.
     */
    data class CurrentRadInfo(
        var selectedRads: Set<String>,
        var selectableRads: Set<String>,
        var selectedKanjiRadsIntersection: Set<String>,
        var selectedKanjiRadsUnion: Set<String>
    )
}

/**
 * Outer key is the font style checked by radImageId; inner key is a radical. Each value takes
 * three drawable ids, named dark unselected, light unselected and selected, in that order. The
 * gothic table lists eleven radicals and the mincho table seven, so the four missing from mincho
 * get no image in that style.
 */
internal val imageInfo = mapOf(
    "gothic" to mapOf(
        "⺅" to ImageInfo(
            R.drawable.u2e85_gothic_dark_unsel, R.drawable.u2e85_gothic_light_unsel, R.drawable.u2e85_gothic_sel
        ),
        "⺌" to ImageInfo(
            R.drawable.u2e8c_gothic_dark_unsel, R.drawable.u2e8c_gothic_light_unsel, R.drawable.u2e8c_gothic_sel
        ),
        "⺹"  to ImageInfo(
            R.drawable.u2eb9_gothic_dark_unsel, R.drawable.u2eb9_gothic_light_unsel, R.drawable.u2eb9_gothic_sel
        ),
        "⺾" to ImageInfo(
            R.drawable.u2ebe_gothic_dark_unsel, R.drawable.u2ebe_gothic_light_unsel, R.drawable.u2ebe_gothic_sel
        ),
        "⻏" to ImageInfo(
            R.drawable.u2ecf_gothic_dark_unsel, R.drawable.u2ecf_gothic_light_unsel, R.drawable.u2ecf_gothic_sel
        ),
        "⻖"  to ImageInfo(
            R.drawable.u2ed6_gothic_dark_unsel, R.drawable.u2ed6_gothic_light_unsel, R.drawable.u2ed6_gothic_sel
        ),
        "并"  to ImageInfo(
            R.drawable.u5e76_gothic_dark_unsel, R.drawable.u5e76_gothic_light_unsel, R.drawable.u5e76_gothic_sel
        ),
        "心"  to ImageInfo(
            R.drawable.u5fc3_gothic_dark_unsel, R.drawable.u5fc3_gothic_light_unsel, R.drawable.u5fc3_gothic_sel
        ),
        "滴"  to ImageInfo(
            R.drawable.u6ef4_gothic_dark_unsel, R.drawable.u6ef4_gothic_light_unsel, R.drawable.u6ef4_gothic_sel
        ),
        "爻"  to ImageInfo(
            R.drawable.u723b_gothic_dark_unsel, R.drawable.u723b_gothic_light_unsel, R.drawable.u723b_gothic_sel
        ),
        "竹"  to ImageInfo(
            R.drawable.u7af9_gothic_dark_unsel, R.drawable.u7af9_gothic_light_unsel, R.drawable.u7af9_gothic_sel
        )
    ),

    "mincho" to mapOf(
        "⺅" to ImageInfo(
            R.drawable.u2e85_mincho_dark_unsel, R.drawable.u2e85_mincho_light_unsel, R.drawable.u2e85_mincho_sel
        ),
        "⺌" to ImageInfo(
            R.drawable.u2e8c_mincho_dark_unsel, R.drawable.u2e8c_mincho_light_unsel, R.drawable.u2e8c_mincho_sel
        ),
        "并" to ImageInfo(
            R.drawable.u5e76_mincho_dark_unsel, R.drawable.u5e76_mincho_light_unsel, R.drawable.u5e76_mincho_sel
        ),
        "心" to ImageInfo(
            R.drawable.u5fc3_mincho_dark_unsel, R.drawable.u5fc3_mincho_light_unsel, R.drawable.u5fc3_mincho_sel
        ),
        "滴" to ImageInfo(
            R.drawable.u6ef4_mincho_dark_unsel, R.drawable.u6ef4_mincho_light_unsel, R.drawable.u6ef4_mincho_sel
        ),
        "爻" to ImageInfo(
            R.drawable.u723b_mincho_dark_unsel, R.drawable.u723b_mincho_light_unsel, R.drawable.u723b_mincho_sel
        ),
        "竹" to ImageInfo(
            R.drawable.u7af9_mincho_dark_unsel, R.drawable.u7af9_mincho_light_unsel, R.drawable.u7af9_mincho_sel
        )
    )
)

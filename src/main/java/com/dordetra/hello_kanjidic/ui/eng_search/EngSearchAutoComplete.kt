/*
 * Wraps an AutoCompleteTextView so its suggestion list opens on focus, on click and whenever the
 * text is cleared, and losing focus hides the keyboard. The keyboard's search key goes to the
 * replaceable onSearchClicked callback. Item taps go to onItemClickListener, which reads and
 * writes the view's own listener. All wiring is set up once in init with an empty suggestion list,
 * and updateAdapter later swaps in a new list.
 */
package com.dordetra.hello_kanjidic.ui.eng_search

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import com.dordetra.hello_kanjidic.R
import com.dordetra.hello_kanjidic.utilities.hideKeyboard

private const val TAG = "EngSearchAutoComplete"

class EngSearchAutoComplete(
        activity : Activity,
        private val autoComplete : AutoCompleteTextView,
) {
    private var ad : ArrayAdapter<String>

    /**
     * Nullable so callers can set it to null; the search key then does nothing.
     */
    var onSearchClicked : ((v : View) -> Unit)?

    var onItemClickListener : AdapterView.OnItemClickListener
        get() = autoComplete.onItemClickListener
        set(onClick) {
            autoComplete.onItemClickListener = onClick
        }

    init {
        ad = ArrayAdapter(
                activity,
                R.layout.spinner_textview,
                listOf()
        )

        // This default only logs the view id, so a caller must assign its own handler for search
        // to have any effect.
        onSearchClicked = { v : View ->
            val s = String.format("onSearchClicked for id 0x%08x", v.id)
            Log.d(TAG, s)
        }

        // Assigning this property writes straight through to the view, so this logging default is
        // installed on it at once.
        onItemClickListener = AdapterView.OnItemClickListener { adapterView, v, position, id ->
            Log.d(
                    TAG,
                    "onItemClickListener: text:" + (v as TextView).text + ",position = " + position + ", id = " + id
            )
        }
        autoComplete.setAdapter(ad)
        autoComplete.onItemClickListener = onItemClickListener
        autoComplete.setOnFocusChangeListener { view : View, hasFocus : Boolean ->
            val tv = view as AutoCompleteTextView
            if (hasFocus) {
                tv.showDropDown()
            } else {
                activity.hideKeyboard(tv).clearFocus()
            }
            Log.d("onFocusChange", "hasFocus = " + hasFocus)
        }
        autoComplete.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text : CharSequence?, start : Int, count : Int, after : Int) {}

            override fun afterTextChanged(s : Editable?) {
                Log.d(TAG, "doAfterTextChanged:" + s)

                // Show the suggestions again once the field has been cleared.
                if (s!!.isEmpty() && autoComplete.hasFocus()) {
                    autoComplete.showDropDown()
                }
            }

            override fun onTextChanged(text : CharSequence?, start : Int, before : Int, count : Int) {}
        })

        autoComplete.setOnClickListener { v : View ->
            Log.d(TAG, "onClickListener:" + (v as EditText).text)
            autoComplete.showDropDown()
        }

        autoComplete.imeOptions = EditorInfo.IME_ACTION_SEARCH
        autoComplete.setOnEditorActionListener { v, actionId, _ ->

            Log.d(TAG, "setOnEditorActionListener actionId = $actionId")
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onSearchClicked?.invoke(v)
            }
            // Returns true for every action id, so the editor action is always consumed, even when
            // it is not a search.
            true
        }
    }

    /**
     * Builds a fresh adapter instead of changing the old one, so each call replaces the whole
     * suggestion list. An empty list leaves nothing for the dropdown to show.
     */
    fun updateAdapter(context : Context, newList : List<String>,) {
        val adapter = ArrayAdapter(
                context,
                R.layout.spinner_textview,
                newList
        )
        ad = adapter
        autoComplete.setAdapter(ad)
    }
}

/*
 * Hosts a navigation drawer with three top-level search destinations, a toolbar spinner for the
 * kanji category, and menu actions for theme, font, sharing, reset and info pages. onCreate stores
 * the preferences and the restored category in the companion object, then seeds the kanji
 * selection from any plain text shared into the app. onCreate must run before onCreateOptionsMenu,
 * because the spinner's starting position comes from the category onCreate restores. Picking a
 * spinner entry saves its position to preferences and sets the filter's category; a
 * KANJI_CAT_CHANGED listener moves the spinner to match when the category changes elsewhere.
 */
package com.dordetra.hello_kanjidic

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Spanned
import android.text.SpannedString
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.navigation.NavigationView
import com.dordetra.hello_kanjidic.kanji_utils.KanjiCat
import com.dordetra.hello_kanjidic.kanji_utils.KanjiInfo
import com.dordetra.hello_kanjidic.kanji_utils.KanjiSelectionFilter
import com.dordetra.hello_kanjidic.utilities.displayBuildInfo
import com.dordetra.hello_kanjidic.utilities.ChangedListeners
import com.dordetra.hello_kanjidic.utilities.KANJI_CAT_CHANGED
import com.dordetra.hello_kanjidic.utilities.shareSelectedViaInternet
import com.dordetra.hello_kanjidic.utilities.webviewAlert
import com.dordetra.hello_kanjidic.utilities.extractToSet
import com.dordetra.hello_kanjidic.utilities.kanjiRegex
import com.dordetra.utils.getMenuItem

class MainActivity : AppCompatActivity()  {

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var drawerLayout: DrawerLayout

    /**
     * Static state that outlives any one activity instance; reading prefs before the first
     * onCreate assigns _prefs throws, because it is lateinit.
     */
    companion object {

        val currentKanjiCategory get() = _currentKanjiCategory
        private var _currentKanjiCategory:  KanjiCat? = null

        val prefs get() = _prefs
        private lateinit var _prefs: SharedPreferences
    }

    override fun onCreate( savedInstanceState: Bundle?) {

        super.onCreate( savedInstanceState)

        _prefs = getSharedPreferences( "userPreferences", Context.MODE_PRIVATE)

        Fonts.select( application)

        // Kanji in text shared to this app become the initial selection.
        val sharedTextTarget =
            if( intent?.action  == Intent.ACTION_SEND && intent.type == "text/plain") {
                // A missing extra becomes an empty string, so the length check below skips the
                // selection step.
                intent.extras?.getString (Intent.EXTRA_TEXT) ?: ""
            } else ""
        if( sharedTextTarget.length > 0) {
            val kanjiSet = kanjiRegex.extractToSet( sharedTextTarget)

            if( kanjiSet.isNotEmpty()) {
                // On a cold start nothing has loaded the filter yet.
                if( KanjiSelectionFilter.needsInit) KanjiSelectionFilter.initialize()
                // Kanji that are not keys of allKanjiMap are passed over; if none is, the selection stays.
                KanjiSelectionFilter.kanjiSelectionFilter.selectKanji( kanjiSet.mapNotNull { KanjiInfo.initialize().run{allKanjiMap[it]} }.toSet())
            }
        }

        setContentView(R.layout.activity_main)
        drawerLayout = findViewById(R.id.drawer_layout)
        // The stored value is a spinner position, used here as an index into KanjiCat.values();
        // with nothing stored, 0 picks the first category.
        _currentKanjiCategory = KanjiCat.values()[prefs.getInt( "currentKanjiCategoryPosition", 0)]

        setSupportActionBar(findViewById(R.id.toolbar))

        val navController = findNavController(R.id.nav_host_fragment)

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration( setOf(
                R.id.kanji_search_home,
                R.id.rad_search_home,
                R.id.eng_search_home),
                findViewById<DrawerLayout>(R.id.drawer_layout))

        setupActionBarWithNavController(navController, appBarConfiguration)
        findViewById<NavigationView>(R.id.nav_view).setupWithNavController(navController)
    }


    /**
     * Assigned only in onCreateOptionsMenu; the KANJI_CAT_CHANGED listener below reads it.
     */
    private lateinit var kanjiCatSelector: AppCompatSpinner

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)

        // The order of these titles fixes the spinner positions used by setSelection and by
        // onItemSelected.
        val menuTitles = KanjiSelectionFilter.getKanjiCategories().map { it.title }.toList()

        // The cast throws unless the kanji_type_select item's action view is an AppCompatSpinner.
        kanjiCatSelector =
            (menu.findItem(R.id.kanji_type_select).actionView
                    ) as AppCompatSpinner

        val menuAdapter = ArrayAdapter( this@MainActivity,
                R.layout.spinner_textview,
                menuTitles)
            .apply { setDropDownViewResource( R.layout.spinner_dropdown_item) }

        kanjiCatSelector.adapter = menuAdapter

        // Registered under the key "MainActivity"; it finds the spinner position by matching the
        // filter's selected category title in the adapter.
        ChangedListeners.changedListener.add( "MainActivity", KANJI_CAT_CHANGED) {
            if( KanjiSelectionFilter.isInitialized())
                kanjiCatSelector.setSelection(
                    menuAdapter.getPosition( KanjiSelectionFilter.kanjiSelectionFilter.selectedKanjiCategory.title))
        }

        // currentKanjiCategory!! holds only because onCreate set it; the ordinal is used as the
        // spinner position.
        kanjiCatSelector.setSelection( currentKanjiCategory!!.ordinal)

        kanjiCatSelector.onItemSelectedListener =

            object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position:
                        Int, id: Long) {

                    // The position maps back through the same title list, e.g. position 2 gives
                    // menuTitles[2], which catEnumFromTitle turns into its KanjiCat.
                    val selectedKanjiCategory = KanjiCat.catEnumFromTitle( menuTitles[ position])
                    // Read back in onCreate, so a recreated activity keeps the category.
                    prefs.edit().putInt( "currentKanjiCategoryPosition", position).apply()

                    Toast.makeText( this@MainActivity,
                        "Category selected:" + selectedKanjiCategory,
                        Toast.LENGTH_LONG)
                        .show()

                    // Before the filter is initialized, the choice is kept only in preferences and
                    // in the toast.
                    if( KanjiSelectionFilter.isInitialized())
                        KanjiSelectionFilter.kanjiSelectionFilter._selectedKanjiCategory = selectedKanjiCategory
                }

                override
                fun onNothingSelected(parent: AdapterView<*>?) {}
            }

         Log.d( "KanjiInfo", "Spinner is up.")

        return true
    }

    override fun onPrepareOptionsMenu (menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        getMenuItem( menu, currentDisplayTheme.menuId)!!.isChecked = true
        getMenuItem( menu, R.id.select_display_theme)!!.title =

            displayModeTitle(

                this@MainActivity, R.string.display_theme, currentDisplayTheme.titleId)

        // Same pattern as the theme: the checked item and the group title both follow the selected
        // font.
        val curFont = Fonts.selectedFont
        getMenuItem( menu, curFont.menuResId)!!.isChecked = true
        getMenuItem(menu, R.id.font_select_group)!!.title =
            displayModeTitle( this@MainActivity, R.string.font_select, curFont.titleResId)

        return true
    }

    /**
     * Looks up the mode name, puts it as the argument into the base format string, then parses the
     * result as HTML so markup in the resource becomes spans; for example, a base of "Theme:
     * <b>%1$s</b>" with mode "Dark" yields "Theme: Dark" with "Dark" bold.
     */
    private fun displayModeTitle(hostAct: MainActivity, baseResId: Int, modeResId: Int): Spanned {
        val modeStr = hostAct.getString(modeResId)
        val formatedTitle = hostAct.getString(baseResId, modeStr)

        val htmlTitle = HtmlCompat.fromHtml( formatedTitle, HtmlCompat.FROM_HTML_MODE_LEGACY)
        return SpannedString.valueOf(htmlTitle)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        Log.d("onOptionsItemSelected", "${item.title}")

        // Each branch yields the Boolean for the framework; displayBuildInfo and webviewAlert pass
        // their own results through, and unknown ids go to the superclass.
        return when (item.itemId) {
            R.id.build_info_item -> displayBuildInfo( this@MainActivity)
            R.id.reset_search ->
                {  KanjiSelectionFilter.kanjiSelectionFilter.reset();  true }

            R.id.share_menu_item ->
            {
                Log.d( "MainActivity", "share")
                // An empty selection only shows a toast; the branch reports the item as handled
                // either way.
                val kanjis = KanjiSelectionFilter.kanjiSelectionFilter.selectedKanji
                if( kanjis.isEmpty())
                    Toast.makeText( this@MainActivity, "No kanji selected",
                            Toast.LENGTH_LONG)
                        .show()
                else shareSelectedViaInternet( kanjis)

                true
            }
            R.id.about_kanji ->  webviewAlert("file:///android_asset/www/about_kanji.html", R.string.about_kanji)

            // The theme branches delegate to selectDisplayTheme and always report the item as
            // handled.
            R.id.display_dark_theme -> { selectDisplayTheme(DisplayTheme.Dark); true }
            R.id.display_light_theme -> { selectDisplayTheme(DisplayTheme.Light); true }

            // recreate rebuilds the activity so the new font takes effect; onCreate then runs
            // again and restores the category from preferences.
            R.id.gothic_font -> { Fonts.select( application, Fonts.Gothic); this.recreate(); true }
            R.id.mincho_font ->
            { Fonts.select( application, Fonts.Mincho); this.recreate(); true }
            else -> super.onOptionsItemSelected(item)
        }
}

    /**
     * The view must be an AppCompatTextView whose text is the URL to open; any other view type
     * makes the cast throw.
     */
    fun navUrlClick(view: View) {
        val url = (view as AppCompatTextView).text.toString()
        webviewAlert( url, "Kana-tutor web site")
    }

/**
 * Lets the nav controller handle Up with the drawer-aware configuration, and falls back to the
 * default only when it does not navigate.
 */
override fun onSupportNavigateUp(): Boolean {
    return findNavController(R.id.nav_host_fragment).navigateUp(appBarConfiguration)
            || super.onSupportNavigateUp()
}
}

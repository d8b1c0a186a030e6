/*
 * Robolectric tests that drive the main activity's toolbar menu and navigation header, then check
 * what each choice produces: share intents, WebView and text dialogs, the night mode, saved
 * preferences and the kanji font. `choose` clicks a menu item through the shadow activity and then
 * calls `idle`, so queued work runs before any assertion. `shownUrl` and `shared` read the results
 * afterwards: the URL the newest dialog's WebView loaded, and the text inside the next started
 * chooser intent. The theme and font tests call `invalidateOptionsMenu` before they read menu
 * items, so the checked state and titles are rebuilt from the saved choice.
 */
package com.dordetra.hello_kanjidic

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MenuTest : AppTest() {
    private fun choose(item: Int) {
        shadowOf(activity).clickMenuItem(item)
        idle()
    }

    private fun menuItem(id: Int) = view<Toolbar>(R.id.toolbar).menu.findItem(id)

    /**
     * Depth-first search of the view tree: it returns the root if the root is itself a WebView,
     * otherwise the first WebView found among descendants in child order, or null when there is
     * none.
     */
    private fun webView(root: View): WebView? =
        root as? WebView ?: (root as? ViewGroup)?.children?.firstNotNullOfOrNull { webView(it) }

    /**
     * Only the most recently shown dialog is searched, so call this right after the action that
     * opens the dialog.
     */
    private fun shownUrl() = shadowOf(webView(ShadowDialog.getLatestDialog().window!!.decorView)).lastLoadedUrl

    /**
     * Each call takes one intent off the shadow's queue of started activities, so it must follow
     * exactly one share; the real send intent sits wrapped inside the chooser's EXTRA_INTENT.
     */
    private fun shared(): String {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Comparing pairs checks the action and the MIME type in a single assertion.
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun shareSendsTheSelectedKanjiWithOrWithoutDefinitions() {
        launch()
        choose(R.id.share_menu_item)
        // With no kanji selected, sharing shows a toast and opens no dialog.
        assertEquals("No kanji selected", ShadowToast.getTextOfLatestToast())

        filter.selectKanji(kanji("一休"))
        // List position 0 of the share dialog sends only the characters ("一休"); position 1 sends
        // each kanji's full entry, with entries separated by a line of equals signs.
        for (choice in 0..1) {
            choose(R.id.share_menu_item)
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, choice, 0)
            idle()
            val text = shared()
            if (choice == 0) assertEquals("一休", text)
            else for (part in listOf("一\none, one radical (no.1)\nStrokes: 1", "=========", "休\nrest, day off, retire, sleep",
                    "Readings: [キュウ, やす.む, やす.まる, やす.める]", "Heisig: one", "Radicals: [⺅, 木]"))
                assertTrue(text, text.contains(part))
        }
    }

    @Test
    fun aboutBuildInfoAndTheHeaderAddressOpenDialogs() {
        launch()
        choose(R.id.about_kanji)
        // About shows a bundled asset page in a WebView dialog, not a browser.
        assertEquals("file:///android_asset/www/about_kanji.html", shownUrl())

        choose(R.id.build_info_item)
        // Dialog text is joined into one string so each expected fragment can be found by
        // substring.
        val info = texts(ShadowDialog.getLatestDialog().window!!.decorView).joinToString("\n")
        for (part in listOf("Build info", "Version: 4.0 (5)", "Build time: ", "Commit date: ", BuildConfig.BUILD_ID, "Branch: dev"))
            assertTrue(info, info.contains(part))

        // Tapping the header subtitle opens a dialog whose WebView loads exactly the
        // nav_header_subtitle string.
        view<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.textView).performClick()
        idle()
        assertEquals(activity.getString(R.string.nav_header_subtitle), shownUrl())
    }

    @Test
    fun displayThemeIsAppliedSavedCheckedAndNamed() {
        launch()
        // The sequence goes Light, Dark, then Light again, so switching back is checked and not
        // only the first change.
        for ((item, mode, name) in listOf(Triple(R.id.display_light_theme, AppCompatDelegate.MODE_NIGHT_NO, "Light"),
                Triple(R.id.display_dark_theme, AppCompatDelegate.MODE_NIGHT_YES, "Dark"),
                Triple(R.id.display_light_theme, AppCompatDelegate.MODE_NIGHT_NO, "Light"))) {
            choose(item)
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
            assertEquals(name, HelloKanjiDictionary.userPreferences.getString("currentDisplayTheme", ""))
            activity.invalidateOptionsMenu()
            idle()
            assertTrue(menuItem(item).isChecked)
            assertEquals("Display theme: $name", menuItem(R.id.select_display_theme).title.toString())
        }
        // Night mode is forced to YES and the application's onCreate is run again; getting NO back
        // shows that startup applies the saved "Light" preference over the current mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        RuntimeEnvironment.getApplication().onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun fontChoiceLoadsTheFontSavesItAndRecreatesTheActivity() {
        launch()
        for ((item, font) in listOf(R.id.mincho_font to Fonts.Mincho, R.id.gothic_font to Fonts.Gothic)) {
            // The old activity and typeface are kept so assertNotSame can prove that both were
            // replaced.
            val before = activity
            val typeface = Fonts.kanjiFont
            choose(item)
            assertNotSame(before, activity)
            assertNotSame(typeface, Fonts.kanjiFont)
            assertEquals(font, Fonts.selectedFont)
            assertEquals(font.name, HelloKanjiDictionary.userPreferences.getString("selectedFont", ""))
            activity.invalidateOptionsMenu()
            idle()
            assertTrue(menuItem(item).isChecked)
            assertEquals("Kanji font: ${font.name}", menuItem(R.id.font_select_group).title.toString())
        }
    }
}

package com.dordetra.hello_kanjidic

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.GridView
import androidx.appcompat.widget.Toolbar
import com.dordetra.hello_kanjidic.kanji_utils.KanjiSelectionFilter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app under Robolectric as Android does (the Application from the manifest, then
 * MainActivity from the launcher intent), waits for the first-start load, presses Continue and
 * prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().visible().get()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val continueButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        for (i in 1..200) {
            if (continueButton.isEnabled) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        continueButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val grid = activity.findViewById<GridView>(R.id.kanji_selector_grid)
        println("Toolbar: " + activity.findViewById<Toolbar>(R.id.toolbar).title)
        for (id in listOf(R.id.kanji_info_btn, R.id.rad_info_btn, R.id.english_info_btn))
            println("Button: " + activity.findViewById<Button>(id).text.toString().replace("\n", " "))
        println("Kanji grid: " + (0 until minOf(grid.adapter.count, 30)).joinToString(" ") { grid.adapter.getItem(it) as String })
    }
}

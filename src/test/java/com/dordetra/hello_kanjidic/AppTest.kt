package com.dordetra.hello_kanjidic

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.lifecycle.MutableLiveData
import com.dordetra.hello_kanjidic.kanji_utils.EnglishInfo
import com.dordetra.hello_kanjidic.kanji_utils.HeisigInfo
import com.dordetra.hello_kanjidic.kanji_utils.KanjiCat
import com.dordetra.hello_kanjidic.kanji_utils.KanjiInfo
import com.dordetra.hello_kanjidic.kanji_utils.KanjiSelectionFilter
import com.dordetra.hello_kanjidic.kanji_utils.RadInfo
import com.dordetra.hello_kanjidic.ui.eng_search.EngSearchFragment
import com.dordetra.hello_kanjidic.ui.eng_search.EngSearchViewModel
import com.dordetra.hello_kanjidic.ui.kanji.KanjiFragment
import com.dordetra.hello_kanjidic.utilities.ViewHolder
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Test helpers: each test starts as a new process, and the app is launched as Android does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val launcher: Intent get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val filter get() = KanjiSelectionFilter.kanjiSelectionFilter

    @Before
    fun newProcess() {
        // Robolectric keeps static state from test to test; a new process starts without it.
        for (c in listOf(KanjiInfo::class.java, RadInfo::class.java, EnglishInfo::class.java, HeisigInfo::class.java))
            setStatic(c, "instance", null)
        setStatic(KanjiSelectionFilter::class.java, "_kanjiSelectionFilter", null)
        setStatic(KanjiFragment::class.java, "strokeCountIsChecked", false)
        setStatic(EngSearchFragment::class.java, "meaningSearchBacking", "")
        setStatic(EngSearchFragment::class.java, "heisigSearchBacking", "")
        EngSearchViewModel.sortedChangedKanji = MutableLiveData(listOf())
        Fonts.selectedFont = Fonts.Gothic
    }

    /** On a first start the category spinner and the filter each have their own default: start with Common. */
    @Before
    fun commonCategory() {
        RuntimeEnvironment.getApplication().getSharedPreferences("userPreferences", Context.MODE_PRIVATE)
            .edit().putInt("currentKanjiCategoryPosition", KanjiCat.Common.ordinal).commit()
    }

    fun setStatic(c: Class<*>, name: String, value: Any?) =
        c.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    private val started = mutableListOf<ActivityController<MainActivity>>()

    /** Robolectric leaves activities alive after a test; their observers would act on the next one. */
    @After
    fun destroyActivities() {
        started.forEach { it.pause().stop().destroy() }
        started.clear()
    }

    /** Starts MainActivity, waits for the first-start load and presses Continue when it is asked. */
    fun launch(intent: Intent = launcher, state: Bundle? = null): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent)
            .let { if (state == null) it.setup() else it.setup(state) }.visible()
        started += controller
        val status = ShadowDialog.getLatestDialog() as AlertDialog?
        waitFor("the load") {
            KanjiSelectionFilter.isInitialized() &&
                status?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled != false
        }
        status?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        idle()
        return activity
    }

    /** A new process: the static state is gone and the Application starts again, from the saved state if given. */
    fun restart(intent: Intent = launcher, state: Bundle? = null): MainActivity {
        destroyActivities()
        newProcess()
        RuntimeEnvironment.getApplication().onCreate()
        return launch(intent, state)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the click handlers' double-click time pass. */
    fun afterClicks() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))

    /** The filter works on background threads: idle the main looper until the result shows. */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> view.children.flatMap { texts(it) }.toList()
        else -> listOf()
    }

    fun kanji(chars: String) = chars.map { KanjiInfo.initialize().allKanjiMap[it.toString()]!! }.toSet()

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun items(id: Int): List<String> =
        view<AdapterView<*>>(id).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    /** The button or row a grid or list shows for this item, as the user would tap it. */
    fun cell(gridId: Int, item: String): View {
        val grid = view<ViewGroup>(gridId)
        grid.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 2000, 4000)
        return grid.children.first { (it.tag as ViewHolder).kanji == item }
    }

    fun click(gridId: Int, item: String, times: Int = 1) {
        repeat(times) { cell(gridId, item).performClick() }
        afterClicks()
    }
}

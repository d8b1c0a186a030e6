package com.dordetra.hello_kanjidic.utilities

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat

import com.dordetra.hello_kanjidic.BuildConfig
import com.dordetra.hello_kanjidic.R
import com.dordetra.hello_kanjidic.ui.kanji.Kanji

/** Return an HTML text spanned object. */
fun String.fromHtml(): Spanned {
    // Html.fromHtml(String, Int) exists only from API 24 (N); FROM_HTML_MODE_LEGACY keeps the
    // older single-argument output on both paths. Newlines become <br>, so the text keeps its lines.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(replace("\n", "<br>"))
    }
}

/** Hide the keyboard.  No TextView arg. */
fun Activity.hideKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    //Find the currently focused view, so we can grab the correct window token from it.
    val windowToken = currentFocus?.windowToken
    // With no focused view there is no window token, so there is nothing to hide.
    if (windowToken != null) imm.hideSoftInputFromWindow(windowToken, 0)
}

/** Hide the keyboard.  This version is called with the TextView widget
 * as an argument and clears its focus.
 * */
fun Activity.hideKeyboard(tv: TextView): TextView {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    with (tv) {
        // The token comes from tv itself, so this does not depend on which view currently has
        // focus.
        imm.hideSoftInputFromWindow(windowToken, 0)

        // Clearing focus stops tv from holding focus after the keyboard is dismissed; tv is
        // returned for chaining.
        clearFocus()
        return this
    }
}

fun TextView.clearTextView() = setText("")

/** Show a toast message (no close button) at the bottom of the screen
 *
 * @param subject: The message to show
 * @param maxMessLen: The maximum message length, after which it is truncated.
 */
fun Context.toastMess(subject: String, maxMessLen: Int = 20) {
    // substring(0..maxMessLen) is an inclusive range, so maxMessLen + 1 characters are kept: a
    // 25-character subject with the default 20 shows 21 characters plus "…".
    Toast.makeText(
        this,
        (if (subject.length > maxMessLen)
            "${subject.substring(0..maxMessLen)}\u2026"
        else
            subject),
        Toast.LENGTH_SHORT
    ).show()
}

/** Generate an alert dialog from which we can sharing the data for the
 * selected set of Kanji to the Internet. */
fun Activity.shareSelectedViaInternet(kanjiToShare: Set<Kanji>) {
    val subject = "Shared Kanji: " + kanjiToShare.joinToString("") { it.char }
    val items = kanjiToShare.toList()

    // The list order must match the when (i) branches: index 0 shares characters only, and any
    // other index shares them with definitions.
    val chars = listOf(R.string.share_char_only, R.string.share_with_definition)
        .map { getString(it) }
        .toTypedArray()
    // A checked index of -1 preselects nothing, and picking either item shares and dismisses at
    // once.
    AlertDialog.Builder(this)
        .setTitle("${getString(R.string.share_what)}")
        .setSingleChoiceItems(chars, -1) { di, i ->
            when (i) {
                0 -> shareToInternet(
                    this,
                    subject,
                    items.joinToString("") { it.char }
                ).also { di.dismiss() }
                else -> shareToInternet(
                    this,
                    subject,
                    items.joinToString("\n=========\n") {
                        """${it.char}
                        |${it.englishMeaning}
                        |${getString(
                            R.string.kanji_misc_info,
                            it.strokeCount,
                            it.on_kun_yomi,
                            it.heisigKeyword,
                            it.radicals,
                        )}
                    """.trimMargin("|")
                    }
                ).also { di.dismiss() }
            }
        }
        .show()
}

/** Share either a list of just the Kanji selected or the Kanji along with
 * its associated data.  To be called from shareSelectedViaInternet(...),
 * generally. */
private fun shareToInternet(activity: Activity, subject: String, text: String) {
    try {
        // ShareCompat sets the send action itself, and only the last setType call counts, so the
        // type sent is text/plain.
        ShareCompat.IntentBuilder(activity)
            .setType(Intent.ACTION_SEND)
            .setType("text/plain")
            .setSubject(subject)
            .apply {
                setText(text)
            }
            .startChooser()
    } catch (e: Exception) {
        // Any failure, such as no app handling the share, is reported in a toast instead of being
        // thrown.
        Toast.makeText(
            activity,
            activity.getString(R.string.sharing_failed, e.message),
            Toast.LENGTH_LONG
        ).show()
    }
}

fun Activity.copyToClipboard(kanji: String) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The first argument is the clip's label; newPlainText sets the MIME type itself.
    val clip = ClipData.newPlainText("text/plain", kanji)
    clipboard.setPrimaryClip(clip)
    Toast.makeText(this, "Copied $kanji to clipboard", Toast.LENGTH_LONG).show()
}

private const val TAG = "Dialogs"

/**
 * Show a dialog message box using a WebView widget so that we can display
 * results obtained from a URL.
 * @param webView The WebView object that we wish to see an output from.
 * @param title The title of the dialog box in which the WebView is contained
 */
fun Activity.webViewAlert(webView: WebView, title: String) {
    // Because it is not cancelable, Back and outside taps do nothing, so only the Done button
    // closes the dialog.
    AlertDialog.Builder(this)
        .setView(webView)
        .setNegativeButton(R.string.done) { di, _ ->
            di.dismiss()
        }
        .setCancelable(false)
        .apply {
            // An empty title leaves the dialog without a title bar.
            if (title.isNotEmpty())
                setTitle(title)
        }
        .show()
}

/** Display the results of an Internet web page request using a WebView widget
 * embedded within an [AlertDialog].
 *
 * Links to http(s) URLs are handed to the system's browser; other URLs are
 * loaded in the WebView itself.
 *
 * @param uri
 * The URI to load in the WebView.
 * @param title
 * Alert dialog title, or the empty string for none.
 * @return
 * Always true.
 */
fun Activity.webviewAlert(uri: String, title: String = ""): Boolean {

    val webView = WebView(this).apply {
        webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                Log.i("WebView", "Attempting to load URL: $url")
                // Returning true means the WebView never loads the URL itself; http(s) links open
                // in an external app, and anything else is loaded here explicitly.
                if (url.startsWith("https://") || url.startsWith("http://")) {
                    Intent(Intent.ACTION_VIEW).also {
                        it.data = Uri.parse(url)
                        startActivity(it)
                    }
                } else {
                    view.loadUrl(url)
                }
                return true
            }
        }
        // A direct loadUrl call does not go through shouldOverrideUrlLoading, so the first page
        // always loads inside the WebView, even when it is http(s).
        loadUrl(uri)
    }

    webViewAlert(webView, title)
    return true
}

/** Display the results of an Internet web page request using a WebView widget
 * embedded within an [AlertDialog], where the title is passed in the form of
 * a string resource ID.
 *
 * @param uri The URI that we are going to visit in the web client
 * @param resId The ID of the alert dialog's title
 * @return Always true.
 */
fun Activity.webviewAlert(uri: String, resId: Int): Boolean {
    return webviewAlert(uri, getString(resId))
}

/** Show the BuildConfig values of this build. Always true. */
fun displayBuildInfo(activity: Activity): Boolean {
    AlertDialog.Builder(activity)
        .setTitle(R.string.build_info)
        .setMessage("""Version: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})
            |Build type: ${BuildConfig.BUILD_TYPE}
            |Build time: ${timeLocal(BuildConfig.BUILD_TIMESTAMP)}
            |Commit date: ${TimeLocal(BuildConfig.COMMIT_DATE)}
            |Commit: ${BuildConfig.BUILD_ID}
            |Branch: ${BuildConfig.BRANCH_NAME}""".trimMargin())
        .setPositiveButton(R.string.done) { di, _ -> di.dismiss() }
        .show()
    return true
}

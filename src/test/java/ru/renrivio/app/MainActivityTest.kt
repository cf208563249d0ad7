/*
 * Drives MainActivity under Robolectric through its launcher intent, with the server address
 * stored in shared preferences. Each test inspects whichever screen is the activity's current
 * content view: the WebView, the setup form or the error screen. It does this by walking the view
 * tree and pressing buttons by label. WebView callbacks are invoked directly on the shadow's
 * clients with hand-built requests and errors. Bridge calls reply from another thread, so results
 * are read by idling the main looper and polling the last evaluated script.
 */
package ru.renrivio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("renrivio", Context.MODE_PRIVATE)

    /** Starts the app as Android does: the launcher entry of the manifest, with [server] saved. */
    private fun start(server: String, state: Bundle? = null): MainActivity {
        // Uses commit rather than apply so the address is on disk before onCreate reads it.
        prefs.edit().putString("server", server).commit()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // The controller is kept in launched so a test can save its instance state and relaunch
        // with it.
        launched = Robolectric.buildActivity(MainActivity::class.java, launch).let { if (state == null) it.setup() else it.setup(state) }
        return launched.get()
    }

    private lateinit var launched: ActivityController<MainActivity>

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The first child of the content frame is the root of whichever screen the activity currently
     * shows.
     */
    private val Activity.content: View get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    private val Activity.web: WebView get() = content as WebView

    /**
     * Depth-first flattening that includes the view itself, so single() can find a widget anywhere
     * on the screen.
     */
    private fun View.views(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } }.orEmpty())

    /**
     * single() fails the test if no button, or more than one, carries the label.
     */
    private fun Activity.button(label: String) = content.views().filterIsInstance<Button>().single { it.text == label }

    /**
     * mainFrame chooses between a page load and a subresource load, which the activity treats
     * differently on error.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription(): CharSequence = "net::ERR_CONNECTION_REFUSED"
    }

    private fun bridge(web: WebView) = shadowOf(web).getJavascriptInterface("RenrivioAndroid") as MainActivity.Bridge

    /** The bridge answers from its own thread through the main looper. */
    private fun reply(web: WebView, id: String): String {
        // Up to 200 rounds of 25 ms, about five seconds. Each round first runs queued main-looper
        // tasks so that the posted evaluateJavascript reaches the shadow.
        repeat(200) {
            idle()
            // Matches on the request id, so an earlier reply to another id is not taken for this
            // one.
            shadowOf(web).lastEvaluatedJavascript?.takeIf { it.contains("__renrivioNative(\"$id\"") }?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("no reply")
    }

    @Test
    fun startOpensSavedServer() {
        // The saved address is loaded with /app appended.
        val web = start("https://office.example").web
        assertEquals("https://office.example/app", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" RenrivioAndroid/1.0.0"))
        assertNotNull(shadowOf(web).getJavascriptInterface("RenrivioAndroid"))

        shadowOf(web).pushEntryToHistory("https://office.example/app")
        shadowOf(web).pushEntryToHistory("https://office.example/orders")
        // Saving and restoring the instance state must bring back the WebView history: the
        // restored view sits on the last entry and can still go back.
        val state = Bundle()
        launched.saveInstanceState(state)
        val restored = start("https://office.example", state).web
        assertTrue(restored.canGoBack())
        assertEquals("https://office.example/orders", restored.url)
    }

    @Test
    fun setupScreenNormalizesAndSaves() {
        val activity = start("https://")
        val address = activity.content.views().filterIsInstance<EditText>().single()
        // An empty submit shows the hint and leaves the saved value untouched.
        address.setText("")
        activity.button("Открыть RENRIVIO").performClick()
        val message = activity.content.views().filterIsInstance<TextView>()
            .single { it.text == "Введите адрес RENRIVIO, например https://office.example" }
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals("https://", prefs.getString("server", null))

        address.setText("Office.Example:8443")
        address.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://office.example:8443", prefs.getString("server", null))
        assertEquals("https://office.example:8443/app", shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun mainFrameErrorShowsErrorScreen() {
        val activity = start("https://office.example")
        val web = activity.web
        // A failed subresource, with mainFrame false, must leave the WebView on screen.
        shadowOf(web).webViewClient.onReceivedError(web, request("https://office.example/logo.png", false), error)
        idle()
        assertSame(web, activity.content)

        // A failed page load replaces the WebView with an error screen that names the saved
        // address.
        shadowOf(web).webViewClient.onReceivedError(web, request("https://office.example/app"), error)
        idle()
        assertTrue(activity.content.views().filterIsInstance<TextView>().any { it.text.endsWith("Адрес: https://office.example") })
        // Retry puts a WebView back and loads /app again.
        activity.button("Повторить").performClick()
        assertEquals("https://office.example/app", shadowOf(activity.web).lastLoadedUrl)

        shadowOf(activity.web).webViewClient.onReceivedError(activity.web, request("https://office.example/app"), error)
        idle()
        // The change-address button opens the setup form prefilled with the saved server.
        activity.button("Изменить адрес").performClick()
        assertEquals("https://office.example", activity.content.views().filterIsInstance<EditText>().single().text.toString())
    }

    @Test
    fun foreignLinksOpenInBrowserAndBackWalksHistory() {
        val activity = start("https://office.example")
        val web = activity.web
        val client = shadowOf(web).webViewClient
        // A same-host link returns false, so the WebView loads it itself and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://office.example/orders")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // A link to another host is kept out of the WebView and handed to the system as
        // ACTION_VIEW with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/x")))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://other.example/x", browser.dataString)
        // From here Robolectric refuses to start intents that no activity resolves. The next
        // foreign link is still claimed, starts nothing and throws nothing to the test.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/y")))
        assertNull(shadowOf(activity).nextStartedActivity)

        shadowOf(web).pushEntryToHistory("https://office.example/app")
        shadowOf(web).pushEntryToHistory("https://office.example/orders")
        // With an earlier history entry, back goes back once inside the WebView and keeps the
        // activity open. Once no entry is left, back finishes the activity.
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileChooserReturnsPickedFileOrCameraPhoto() {
        val activity = start("https://office.example")
        val web = activity.web
        var result: Array<Uri>? = null
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Opens the chooser and reads the one extra initial intent, the camera intent, with its
        // EXTRA_OUTPUT content URI. It writes photo to that URI as a camera would, then feeds the
        // chooser result back. It returns the camera URI.
        fun choose(resultCode: Int, data: Intent?, photo: ByteArray = ByteArray(0)): Uri {
            assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { result = it }, params))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
            val uri = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            activity.contentResolver.openOutputStream(uri)!!.use { it.write(photo) }
            shadowOf(activity).receiveResult(chooser, resultCode, data)
            return uri
        }

        val picked = Uri.parse("content://documents/1")
        // A result carrying data yields the picked document.
        choose(Activity.RESULT_OK, Intent().setData(picked), byteArrayOf(1))
        assertEquals(listOf(picked), result?.toList())
        // OK without data but with a non-empty photo file yields the camera URI from the photos
        // provider.
        val photo = choose(Activity.RESULT_OK, null, byteArrayOf(1, 2))
        assertTrue(photo.toString().startsWith("content://ru.renrivio.app.photos/photo-"))
        assertEquals(listOf(photo), result?.toList())
        // OK without data and with an empty photo file yields null.
        choose(Activity.RESULT_OK, null)
        assertNull(result)
        // result is preset so the assertion below proves the callback was called with null on
        // cancel, even though a photo was written.
        result = arrayOf(picked)
        choose(Activity.RESULT_CANCELED, null, byteArrayOf(1))
        assertNull(result)
    }

    @Test
    fun photoProviderServesOnlyPhotosFolder() {
        val dir = File(app.cacheDir, "photos").apply { mkdirs() }
        // Backdated by two days so that newPhoto is seen clearing it from the photos folder.
        val old = File(dir, "old.jpg").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 2 * 86_400_000L) }
        val uri = PhotoProvider.newPhoto(app)
        assertFalse(old.exists())

        val resolver = app.contentResolver
        resolver.openOutputStream(uri)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        assertEquals(listOf(1, 2, 3), resolver.openInputStream(uri)!!.use { it.readBytes() }.map { it.toInt() })
        // The query row holds the file name in column 0 and its byte size, 3, in column 1.
        resolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(uri.lastPathSegment, it.getString(0))
            assertEquals(3L, it.getLong(1))
        }
        assertEquals("image/jpeg", resolver.getType(uri))
        // An encoded ../ path that points outside the photos folder must be refused with
        // SecurityException.
        assertThrows(SecurityException::class.java) {
            resolver.openInputStream(Uri.parse("content://ru.renrivio.app.photos/..%2F..%2Fshared_prefs%2Frenrivio.xml"))
        }
    }

    @Test
    fun finishedPageGetsPrintHook() {
        val web = start("https://office.example").web
        // After each finished page, window.print is replaced so that page printing goes through
        // the bridge's systemPrint.
        shadowOf(web).webViewClient.onPageFinished(web, "https://office.example/app")
        assertEquals("window.print = function () { RenrivioAndroid.systemPrint(); };", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun bridgeRefusesOtherOrigins() {
        val web = start("https://office.example").web
        // The page now reports another origin, so bridge calls must be refused.
        shadowOf(web).webViewClient.onPageStarted(web, "https://other.example/app", null)
        // discover is refused by the same check; it is not called here, as a broken check would scan the real network.
        bridge(web).print("2", "{}")
        // Refusals come back through window.__renrivioNative with the request id, false and a
        // message.
        assertEquals("window.__renrivioNative && window.__renrivioNative(\"2\", false, \"Нет доступа.\")", reply(web, "2"))
        bridge(web).systemPrint()
        // systemPrint from a foreign origin posts nothing to the main looper.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
    }

    @Test
    fun bridgePrintRepliesWithJobError() {
        val web = start("https://office.example").web
        shadowOf(web).webViewClient.onPageStarted(web, "https://office.example/app", null)
        // Same origin, so the call reaches PrintJob parsing. The parse error message is passed
        // back to the page as the reply.
        bridge(web).print("3", """{"address": "8.8.8.8", "lines": []}""")
        assertEquals("window.__renrivioNative && window.__renrivioNative(\"3\", false, " +
            "\"Адрес принтера должен быть из сети сервиса, например 192.168.1.100.\")", reply(web, "3"))
    }
}

/** Robolectric has no WebView provider: this reads a chooser result as the WebView does, picked URIs or null. */
@Implements(FileChooserParams::class)
class ShadowFileChooserParams {
    /**
     * JvmStatic exposes parseResult as a static method, which Robolectric needs to replace the
     * framework's static method. Only RESULT_OK with a data URI gives an array.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

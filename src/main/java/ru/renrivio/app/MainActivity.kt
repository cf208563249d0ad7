/*
 * Shows one configured server's web app inside a WebView, or native setup and error screens built
 * in code when no address is stored or the main page fails to load. onCreate reads the saved
 * origin. setupPage saves a normalized origin and calls openRenrivio, which loads "<origin>/app" and
 * sets up link routing, file choosing and the JavaScript bridge. The field server holds the origin
 * that link routing and Bridge.allowed compare against. pageUrl is kept current by the
 * WebViewClient, so bridge calls can check which page is asking. page() destroys the WebView
 * before building a native screen, so web is null whenever setup or error is shown.
 */
package ru.renrivio.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {

    /**
     * Assigned first thing in onCreate. The setup page writes the "server" key here.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Null while a native screen is shown. onBackPressed, reply and systemPrint all check for
     * this.
     */
    private var web: WebView? = null
    /**
     * All view work from bridge threads and from onReceivedError is posted through this
     * main-thread handler.
     */
    private val main = Handler(Looper.getMainLooper())

    // Адрес сервера (origin). Пустой, пока адрес не задан.
    private var server = ""

    // Адрес текущей страницы. Читается со служебного потока Bridge,
    // поэтому @Volatile.
    @Volatile private var pageUrl = ""

    /**
     * Pending WebView file callback, kept from onShowFileChooser until onActivityResult answers
     * it.
     */
    private var filePick: ValueCallback<Array<Uri>>? = null
    /**
     * Camera output target for the current chooser. It is cleared when the result arrives.
     */
    private var photoUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.rgb(18, 20, 24)

        prefs = getSharedPreferences("renrivio", MODE_PRIVATE)
        // The stored value is normalized again, so a malformed saved or default address becomes
        // null. orEmpty turns that into "", which leads to the setup page.
        server = normalize(prefs.getString("server", null) ?: DEFAULT_SERVER).orEmpty()

        // The bundle lets the WebView restore its history after the activity is recreated.
        if (server.isEmpty()) setupPage() else openRenrivio(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only WebView state is saved. On a native screen web is null and nothing is written.
        web?.saveState(outState)
    }

    override fun onPause() {
        // Writes cookies to storage so the web session survives the process being killed.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    @Deprecated("Back button")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val view = web
        if (view != null && view.canGoBack()) {
            view.goBack()
        } else {
            super.onBackPressed()
        }
    }

    // === Адрес сервера ====================================================

    // «host» -> «https://host»: адрес без схемы получает https.
    // Результат — только схема, хост и порт. Некорректный адрес -> null.
    private fun normalize(input: String): String? {
        val text = input.trim()
        if (text.isEmpty()) return null
        val withScheme =
            if (text.startsWith("http://", ignoreCase = true) ||
                text.startsWith("https://", ignoreCase = true)) text
            else "https://$text"
        try {
            val parsed = URI(withScheme)
            if (parsed.host.isNullOrEmpty()) return null
            if (parsed.scheme != "https" && parsed.scheme != "http") return null
            return parsed.scheme + "://" + parsed.host.lowercase() +
                (if (parsed.port > 0) ":" + parsed.port else "")
        } catch (e: Exception) {
            return null
        }
    }

    private fun origin(url: String): String = try {
        val parsed = URI(url)
        parsed.scheme + "://" + parsed.host +
            (if (parsed.port > 0) ":" + parsed.port else "")
    } catch (e: Exception) {
        ""
    }

    // === Страницы настройки ===============================================

    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics
    ).toInt()

    /**
     * ink colours labels, buttons and the address field. orange fills primary buttons.
     */
    private val ink = Color.rgb(31, 35, 40)
    private val orange = Color.rgb(255, 122, 0)

    private fun text(s: String, size: Float, bold: Boolean = false,
                     color: Int = ink): TextView {
        val view = TextView(this)
        view.text = s
        view.textSize = size
        view.setTextColor(color)
        if (bold) view.typeface = Typeface.DEFAULT_BOLD
        view.setPadding(0, dp(6), 0, dp(6))
        return view
    }

    /**
     * Layout params are set here with a top margin, so buttons stack with spacing in the vertical
     * column built by page().
     */
    private fun button(s: String, primary: Boolean, onClick: () -> Unit): Button {
        val view = Button(this)
        view.text = s
        view.textSize = 18f
        view.isAllCaps = false
        view.minHeight = dp(56)
        view.setTextColor(ink)
        val shape = GradientDrawable()
        shape.setColor(if (primary) orange else Color.rgb(230, 232, 236))
        shape.cornerRadius = dp(10).toFloat()
        view.background = shape
        view.setOnClickListener { onClick() }
        view.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).also { it.topMargin = dp(12) }
        return view
    }

    // Колонка с содержимым по центру на сером фоне, с прокруткой.
    private fun page(build: (LinearLayout) -> Unit) {
        // The old WebView is destroyed before the content is replaced. Setting web to null tells
        // reply, systemPrint and onBackPressed that no page is loaded.
        web?.destroy()
        web = null

        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        column.setPadding(dp(24), dp(40), dp(24), dp(32))
        build(column)

        // На телефоне просто во всю ширину; на планшет не тянет поле на всю
        // ширину экрана.
        val holder = LinearLayout(this)
        holder.gravity = Gravity.CENTER_HORIZONTAL
        holder.setBackgroundColor(Color.rgb(242, 243, 245))
        // Example at density 2: a 720 px phone gets min(1040, 720) = 720, the full width. A 2000
        // px tablet gets a centred 1040 px column.
        val maxWidth = dp(520)
        val screenWidth = holder.resources.displayMetrics.widthPixels
        holder.addView(column, LinearLayout.LayoutParams(
            minOf(maxWidth, screenWidth), ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        val scroll = ScrollView(this)
        // Lets the grey background reach the bottom when the content is shorter than the screen.
        scroll.isFillViewport = true
        scroll.setBackgroundColor(Color.rgb(242, 243, 245))
        scroll.addView(holder)
        setContentView(scroll)
    }

    private fun setupPage(error: String = "") {
        page { column ->
            column.addView(text("RENRIVIO", 32f, bold = true))
            column.addView(text("Введите адрес RENRIVIO один раз. Потом приложение " +
                "будет открываться сразу.", 18f))

            column.addView(text("Адрес RENRIVIO", 16f, bold = true))
            val address = EditText(this)
            address.hint = "https://office.example"
            // Prefills with the current origin, or with the default when none is set.
            address.setText(server.ifEmpty { DEFAULT_SERVER })
            address.textSize = 20f
            address.setTextColor(ink)
            address.inputType = EditorInfo.TYPE_CLASS_TEXT or
                EditorInfo.TYPE_TEXT_VARIATION_URI
            address.imeOptions = EditorInfo.IME_ACTION_GO
            address.setSingleLine()
            column.addView(address)

            // Ошибку пишем в текст, а не всплывающим объявлением.
            val message = text(error, 17f, color = Color.rgb(192, 48, 48))
            // GONE rather than INVISIBLE, so no error leaves no empty gap.
            message.visibility = if (error.isEmpty()) View.GONE else View.VISIBLE
            column.addView(message)

            // Invalid input only shows the message and stays on the screen. Valid input updates
            // server in memory before openRenrivio reads it. apply() writes to prefs asynchronously.
            val open: () -> Unit = {
                val value = normalize(address.text.toString())
                if (value == null) {
                    message.text = "Введите адрес RENRIVIO, например https://office.example"
                    message.visibility = View.VISIBLE
                } else {
                    server = value
                    prefs.edit().putString("server", value).apply()
                    openRenrivio(null)
                }
            }
            val openButton = button("Открыть RENRIVIO", primary = true, onClick = open)
            // «Перейти» на клавиатуре — то же, что кнопка.
            address.setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
                if (actionId == EditorInfo.IME_ACTION_GO) openButton.performClick() else false
            }

            column.addView(openButton)
        }
    }

    private fun errorPage() {
        page { column ->
            column.addView(text("Нет связи с RENRIVIO", 28f, bold = true))
            column.addView(text("Проверьте интернет и попробуйте ещё раз. " +
                "Адрес: $server", 18f))
            // Retry builds a fresh WebView and loads the server again from the start.
            column.addView(button("Повторить", primary = true) { openRenrivio(null) })
            column.addView(button("Изменить адрес", primary = false) { setupPage() })
        }
    }

    // === Renrivio ==============================================================

    @SuppressLint("SetJavaScriptEnabled")
    private fun openRenrivio(state: Bundle?) {
        // Each call makes a new WebView. Every caller reaches here from onCreate or a native
        // screen, where web is already null.
        val view = WebView(this)
        web = view

        CookieManager.getInstance().setAcceptCookie(true)

        val settings = view.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // The page can read local data only through the file chooser below.
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.setSupportMultipleWindows(false)
        settings.mediaPlaybackRequiresUserGesture = true
        // The suffix lets the server recognise requests that come from this app.
        settings.userAgentString = settings.userAgentString + " RenrivioAndroid/1.0.0"

        // Exposed as window.RenrivioAndroid. Each bridge method checks the origin of pageUrl before
        // acting.
        view.addJavascriptInterface(Bridge(), "RenrivioAndroid")
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                // Свой сервер открываем здесь; всё остальное — в браузере.
                if (origin(url) == server) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (ignored: ActivityNotFoundException) {
                }
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                pageUrl = url
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Re-injected on every finished load, because each navigation gives the page a new
                // window object.
                pageUrl = url
                // window.print страницы уходит в системную печать Android.
                view.evaluateJavascript(
                    "window.print = function () { RenrivioAndroid.systemPrint(); };", null
                )
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                // Only main-frame failures replace the screen; failed images or scripts are
                // ignored. errorPage then destroys this WebView.
                if (request.isForMainFrame) main.post { errorPage() }
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            // Выбор файла для file input, с камерой для изображений.
            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean {
                // Answers any earlier callback with null before replacing it, so no earlier
                // request is left waiting.
                filePick?.onReceiveValue(null)
                filePick = callback

                val picker = params.createIntent()
                picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    params.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                val chooser = Intent.createChooser(picker, "Фото")

                val wantsImage = params.acceptTypes.any { it.isEmpty() || it.startsWith("image") }
                if (wantsImage) {
                    val uri = PhotoProvider.newPhoto(this@MainActivity)
                    photoUri = uri
                    val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // Явный доступ к файлу снимка каждому приложению камеры.
                    for (info in packageManager.queryIntentActivities(camera, 0)) {
                        grantUriPermission(info.activityInfo.packageName, uri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // Adds the camera as an extra choice beside the file picker.
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(camera))
                }

                // True tells the WebView that onActivityResult will answer the callback. On
                // failure the callback is dropped and false is returned.
                return try {
                    startActivityForResult(chooser, REQ_FILE)
                    true
                } catch (e: ActivityNotFoundException) {
                    filePick = null
                    false
                }
            }
        }

        setContentView(view)

        val saved = if (state != null) view.restoreState(state) else null
        if (saved == null) view.loadUrl("$server/app")
    }

    // Результат выбора файла. Если файлов нет, отдаём снимок камеры по photoUri.
    @Deprecated("File chooser result")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQ_FILE) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        // With no pending callback there is nothing to answer.
        val callback = filePick ?: return
        filePick = null

        val selected = FileChooserParams.parseResult(resultCode, data)
        val capturedUri = photoUri
        // Cleared before branching, so each result uses the camera target at most once.
        photoUri = null

        // Branch order: a cancel gives null; picked files win over the camera; otherwise a
        // non-empty snapshot is returned. Example: after a camera shot, data carries no URIs,
        // selected is empty, and a 245000-byte file returns arrayOf(capturedUri).
        val result: Array<Uri>? = when {
            resultCode != Activity.RESULT_OK -> null
            !selected.isNullOrEmpty() -> selected
            capturedUri != null -> {
                // Пустой файл снимка не отдаём.
                val size = contentResolver.openFileDescriptor(capturedUri, "r")
                    ?.use { it.statSize } ?: 0L
                if (size > 0) arrayOf(capturedUri) else null
            }
            else -> null
        }
        // Null tells the page that no file was chosen.
        callback.onReceiveValue(result)
    }

    // === Мост страницы Renrivio ===============================================

    inner class Bridge {

        /**
         * Reads the volatile pageUrl from the calling thread and compares its origin with server.
         */
        private fun allowed(): Boolean = origin(pageUrl) == server

        // Ответ странице через window.__renrivioNative.
        private fun reply(id: String, ok: Boolean, data: String) {
            // JSONObject.quote turns id and data into escaped JavaScript string literals. Example:
            // reply("7", true, "ok") runs window.__renrivioNative && window.__renrivioNative("7", true,
            // "ok"). The && guard skips the call if the page has not defined the handler.
            val script = "window.__renrivioNative && " +
                "window.__renrivioNative(${JSONObject.quote(id)}, $ok, ${JSONObject.quote(data)})"
            // The script is run on the main thread. If the WebView is gone by then, the reply is
            // dropped.
            main.post { web?.evaluateJavascript(script, null) }
        }

        // Только для страниц своего сервера; задача выполняется в отдельном потоке.
        private fun work(id: String, task: () -> String) {
            // A page from another origin gets an immediate failure reply with the same id.
            if (!allowed()) {
                reply(id, false, "Нет доступа.")
                return
            }
            // Each call gets its own thread. Any exception becomes a failure reply with its
            // message, or a fallback text.
            Thread {
                try {
                    reply(id, true, task())
                } catch (e: Exception) {
                    reply(id, false, e.message ?: "Не получилось.")
                }
            }.start()
        }

        // --- сеть ---

        @JavascriptInterface
        fun discover(id: String) = work(id) {
            // The result of Discover.discover is wrapped in a JSONArray and sent to the page as
            // JSON text.
            JSONArray(Discover.discover(Discover.addressesToScan())).toString()
        }

        // --- печать ---

        @JavascriptInterface
        fun print(id: String, job: String) = work(id) {
            // Success replies with an empty string. An exception from PrintJob.parse or
            // Printer.print becomes a failure reply.
            Printer.print(PrintJob.parse(job))
            ""
        }

        // "Печать" из системного меню Android.
        @JavascriptInterface
        fun systemPrint() {
            // Has no id and sends no reply. From another origin it does nothing.
            if (!allowed()) return
            main.post {
                val view = web ?: return@post
                val manager = getSystemService(PRINT_SERVICE) as PrintManager
                // Prints the current WebView content with default attributes through the Android
                // print service.
                manager.print("RENRIVIO", view.createPrintDocumentAdapter("RENRIVIO"),
                    PrintAttributes.Builder().build())
            }
        }
    }

    companion object {
        // Адрес по умолчанию, если сохранённого нет.
        private const val DEFAULT_SERVER = "https://server.example"
        /**
         * Request code that onActivityResult uses to recognise the file chooser result.
         */
        private const val REQ_FILE = 7
    }
}

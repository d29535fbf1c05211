/*
 * Runs the kiosk's main screen. On creation it reads the plain shared preferences, sends unpaired
 * or suspended devices to their own screens, and otherwise builds the panel or totem URL and loads
 * it into a full-screen WebView. A WebViewClient keeps navigation on the allowed hosts, shows an
 * offline page when the main frame fails, and rebuilds the WebView if its renderer dies. The page
 * can call a print bridge that sends a ticket to a configured network printer on a worker thread
 * and reports back through a JavaScript callback. While resumed, the activity is the check-in
 * manager's listener and switches screens when told to.
 */
package com.landano.thinflowhub

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset

/**
 * Main kiosk screen hosting the web panel/totem.
 *
 * - Redirects to PairingActivity if device is not yet paired.
 * - Redirects to SuspendedLockActivity if device is suspended.
 * - Implements DeviceCheckInManager.Listener for real-time state changes.
 * - Back navigates the WebView history, otherwise moves the task to back.
 */
class MainActivity : AppCompatActivity(), DeviceCheckInManager.Listener {

    /**
     * Set in onCreate only after both gates pass, and replaced with a new instance when the
     * renderer dies, so code that runs later must read this field rather than keep an old view.
     */
    private lateinit var webView : WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The application class and the print bridge read this same plain preferences file. The
        // gates run before any layout is set, so a redirected launch never inflates the WebView.
        val prefs = getSharedPreferences("com.landano.thinflowhub.PREFS", MODE_PRIVATE)

        // Gate 1: device not paired yet
        if (!prefs.getBoolean("is_paired", false)) {
            startActivity(Intent(this, PairingActivity::class.java))
            finish()
            return
        }

        // Gate 2: device suspended
        if (prefs.getBoolean("suspended", false)) {
            startActivity(Intent(this, SuspendedLockActivity::class.java))
            finish()
            return
        }

        // Added only after the gates, so the screen is kept on only while this window shows the
        // page.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        setContentView(R.layout.activity_main)
        hideSystemBars()

        val deviceRole = prefs.getString("device_role", "painel") ?: "painel"
        val clinicId   = prefs.getString("clinic_id", "") ?: ""
        val token      = prefs.getString("public_token", "") ?: ""
        val painelType = if (deviceRole == "totem") "totem" else "painel"

        // For non-totem roles, pass the device ID as playerId.
        val playerParam = if (deviceRole != "totem") {
            val deviceId = prefs.getString("device_id", "") ?: ""
            if (deviceId.isNotEmpty()) "&playerId=$deviceId" else ""
        } else ""

        // Any role other than "totem" maps to the "painel" path. For example, role "painel",
        // clinic "c1", token "abc" and device "d9" give the path /painel/c1?t=abc&playerId=d9,
        // while role "totem" gives /totem/c1?t=abc.
        val fullUrl = "https://app.vendor.example/$painelType/$clinicId?t=$token$playerParam"

        webView = findViewById(R.id.webview)
        setupWebView(fullUrl)

        // Start device check-in manager
        DeviceCheckInManager.start(applicationContext)

        // Back first walks the page's own history; at its start the task goes to the background
        // instead of finishing, so the activity and its loaded page survive.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    moveTaskToBack(true)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Registered only while in the foreground, so state changes reach whichever screen the
        // user currently sees.
        DeviceCheckInManager.listener = this
    }

    override fun onPause() {
        super.onPause()
        // Cleared only if it still points at this instance, so a listener another screen has
        // already set is left in place.
        if (DeviceCheckInManager.listener == this) DeviceCheckInManager.listener = null
    }

    // DeviceCheckInManager.Listener
    override fun onSuspendedChanged(suspended: Boolean) {
        // Only a change to suspended acts here; a change back to active leaves this screen as it
        // is.
        if (suspended) {
            startActivity(Intent(this, SuspendedLockActivity::class.java))
            finish()
        }
    }

    override fun onDeviceRevoked() {
        startActivity(Intent(this, PairingActivity::class.java))
        finish()
    }

    // ─────────────────────────────────────────────────────────────────────

    private fun setupWebView(url: String) {
        // Only trusted hosts and their subdomains may be navigated to.
        val trustedHosts = setOf("vendor.example")

        // Installs the client, settings and bridge, then loads the URL. It is called again for
        // each replacement view, so every rebuilt WebView gets the same setup.
        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // A URL with no host is blocked outright.
                val host = request.url.host ?: return true
                // The host must equal an entry or end with a dot plus it: "cdn.vendor.example"
                // passes, while "othervendor.example" fails both tests. Returning false lets the
                // WebView load it itself.
                val isTrusted = trustedHosts.any { h -> host == h || host.endsWith(".$h") }
                if (isTrusted) return false
                Log.w("ThinFlowHUB", "Bloqueado navegação para domínio não-confiável: $host")
                return true
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Failures of images, scripts or other subresources are ignored; only a failed
                // page load is replaced by the offline notice.
                if (request.isForMainFrame) {
                    runOnUiThread {
                        view.loadData(
                            "<html><body style='background:#0F172A;color:#fff;" +
                            "text-align:center;padding-top:35%;font-family:sans-serif;'>" +
                            "<h2>Sem conexão</h2>" +
                            "<p>Verifique a rede Wi-Fi deste dispositivo.</p></body></html>",
                            "text/html",
                            "UTF-8"
                        )
                    }
                }
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                Log.e("ThinFlowHUB", "WebView renderer morreu (didCrash=${detail.didCrash()}) — recarregando")
                // A view whose renderer is gone can't be used again: it is destroyed and a new one takes
                // its place, loading the page it showed (the start URL if it had none).
                runOnUiThread {
                    val parent = view.parent as ViewGroup
                    val index = parent.indexOfChild(view)
                    // Here url is the one given to the setupWebView call that built this client,
                    // so after an earlier rebuild the fallback is that rebuild's reload URL.
                    val reloadUrl = view.url ?: url
                    parent.removeView(view)
                    view.destroy()
                    webView = WebView(this@MainActivity).also { it.id = R.id.webview }
                    // Reinserted at the old index with the old layout params, so the new view
                    // takes the same place in the layout.
                    parent.addView(webView, index, view.layoutParams)
                    setupWebView(reloadUrl)
                }
                return true // tell Chromium WebView is handled, don't let process die
            }
        }

        // Remote inspection of page content is turned on only when the installed app carries the
        // debuggable flag.
        WebView.setWebContentsDebuggingEnabled(
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )

        val s: WebSettings = webView.settings
        s.javaScriptEnabled               = true
        s.domStorageEnabled               = true
        // Lets the page start audio or video without a tap.
        s.mediaPlaybackRequiresUserGesture = false

        // Registered before loadUrl so the object is already present on the first page load.
        webView.addJavascriptInterface(ThinFlowPrinterInterface(this), "AndroidPrinter")
        webView.loadUrl(url)
    }

    private fun evaluateJs(js: String) {
        // The print bridge calls this from a worker thread; WebView calls must run on the UI
        // thread, and the field is read there, so a rebuilt view gets the result.
        runOnUiThread { webView.evaluateJavascript(js, null) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Bars are hidden again each time focus returns, since a swipe can bring them back.
            hideSystemBars()
            // Re-tentar lock task se ainda não estiver ativo
            window.decorView.postDelayed({
                val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                // Checked 1.5 seconds after focus is gained; lock task is requested only when none
                // is active, and any exception from the request is ignored.
                if (am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                    try { startLockTask() } catch (_: Exception) {}
                }
            }, 1500)
        }
    }

    private fun hideSystemBars() {
        // On API 30 and later the insets controller hides both bars and lets a swipe show them
        // only briefly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let {
                it.hide(android.view.WindowInsets.Type.statusBars() or
                        android.view.WindowInsets.Type.navigationBars())
                it.systemBarsBehavior =
                    android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        // The legacy flags are set on every version, including those where the controller above
        // already ran.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN
        )
    }

    // ─────────────────────────────────────────────────────────────────────
    // JS ↔ Android bridge
    // Browser calls window.AndroidPrinter.printTicket(jsonString).
    // Result is pushed back via window.onTicketPrintResult(status, error).
    // status: "SUCCESS" | "ERROR"
    // ─────────────────────────────────────────────────────────────────────

    inner class ThinFlowPrinterInterface(private val activity: MainActivity) {

        @JavascriptInterface
        fun printTicket(ticketJson: String) {
            // The socket work runs on a new thread, so the bridge call returns at once and the
            // page learns the outcome only through onTicketPrintResult.
            Thread {
                val prefs = getSharedPreferences("com.landano.thinflowhub.PREFS", MODE_PRIVATE)
                val printerIp = prefs.getString("printer_ip_wifi", "") ?: ""

                // With no printer address stored, an error is reported and no connection is
                // attempted.
                if (printerIp.isEmpty()) {
                    activity.evaluateJs(
                        "if(typeof onTicketPrintResult==='function') " +
                        "onTicketPrintResult('ERROR','Impressora não configurada')"
                    )
                    return@Thread
                }

                var socket: Socket? = null
                try {
                    // Malformed JSON throws here and ends in the catch block as an ERROR result.
                    val json  = JSONObject(ticketJson)

                    // IBM850 (Western European) renders Portuguese accents.
                    // Falls back to Latin-1 on any Android build that lacks IBM850.
                    val charset: Charset = try {
                        Charset.forName("IBM850")
                    } catch (e: Exception) {
                        Charsets.ISO_8859_1
                    }
                    val dashes   = "-".repeat(48)

                    // Port 9100, with connect giving up after 5000 ms; a failed connect also goes
                    // to the catch block.
                    socket = Socket().also { it.connect(InetSocketAddress(printerIp, 9100), 5000) }
                    val out = socket.getOutputStream()

                    fun raw(vararg bytes: Int) {
                        // Each Int keeps only its low 8 bits when converted to a byte.
                        out.write(ByteArray(bytes.size) { bytes[it].toByte() })
                    }
                    fun writeLine(line: String = "") =
                        out.write(line.plus("\n").toByteArray(charset))

                    // ── ESC/POS init: reset, select code page ──
                    raw(0x1B, 0x40)       // ESC @  — full printer reset
                    raw(0x1B, 0x74, 0x02) // ESC t 2 — select cp850 / Western European

                    // Header — clínica
                    raw(0x1B, 0x61, 0x01)       // center
                    raw(0x1B, 0x45, 0x01)       // bold on
                    // optString gives an empty string for a missing key, so a ticket without
                    // clinicName still prints an empty bold line.
                    writeLine(json.optString("clinicName").uppercase())
                    raw(0x1B, 0x45, 0x00)       // bold off
                    writeLine(dashes)
                    writeLine()

                    // Número — double width + double height
                    writeLine("SENHA")
                    raw(0x1D, 0x21, 0x11)       // GS ! 0x11 — double w+h
                    writeLine(json.optString("display"))
                    raw(0x1D, 0x21, 0x00)       // GS ! 0x00 — restore normal
                    writeLine()

                    // Tipo e data/hora
                    val typeName = json.optString("typeName")
                    if (typeName.isNotEmpty()) writeLine(typeName)
                    val date = json.optString("date")
                    val time = json.optString("time")
                    // The line is printed only when a date is present; a missing time still adds
                    // two spaces after the date.
                    if (date.isNotEmpty()) writeLine("$date  $time")

                    writeLine(dashes)
                    writeLine("Aguarde ser chamado no painel")
                    writeLine()

                    // Align left, feed, partial cut
                    raw(0x1B, 0x61, 0x00)       // left align
                    // Two extra line feeds come before the cut command.
                    out.write(byteArrayOf(0x0A, 0x0A))
                    raw(0x1D, 0x56, 0x41, 0x05) // GS V A 5 — partial cut
                    // Flushed and closed before SUCCESS is sent, so success means every byte was
                    // handed to the socket.
                    out.flush()
                    socket.close()

                    activity.evaluateJs(
                        "if(typeof onTicketPrintResult==='function') " +
                        "onTicketPrintResult('SUCCESS',null)"
                    )
                } catch (e: Exception) {
                    // The socket is closed quietly whether or not it ever connected.
                    try { socket?.close() } catch (_: Exception) {}
                    // Quoted as a JS string literal so the message cannot break out of it
                    val msg = JSONObject.quote((e.message ?: "Erro desconhecido").replace("'", ""))
                    activity.evaluateJs(
                        "if(typeof onTicketPrintResult==='function') " +
                        "onTicketPrintResult('ERROR',$msg)"
                    )
                }
            }.start()
        }
    }
}

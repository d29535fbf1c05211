/*
 * Tests MainActivity once paired: the URL loaded for each role, the window flags, the WebView
 * client's host rule, its recovery from a gone renderer, its offline page, back handling, and the
 * print bridge down to the bytes a socket on port 9100 receives. Every test starts as painel
 * device d9 in clinic c1 with public token abc.
 */
package com.landano.thinflowhub

import android.net.Uri
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.charset.Charset
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PanelTest : DeviceTest() {

    @Before
    fun paired() {
        prefs.edit().putBoolean("is_paired", true).putString("device_role", "painel").putString("clinic_id", "c1")
            .putString("public_token", "abc").putString("device_id", "d9").commit()
    }

    private fun webView(main: MainActivity): WebView = main.findViewById(R.id.webview)

    /**
     * mainFrame false marks a subresource such as an image, whose errors must not replace the
     * page.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun `the panel loads painel with playerId, the totem without, full screen and kept on`() {
        val main = launch()
        // The painel URL carries device_id d9 as playerId; the totem URL below has none.
        assertEquals("https://app.vendor.example/painel/c1?t=abc&playerId=d9", shadowOf(webView(main)).lastLoadedUrl)
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        prefs.edit().putString("device_role", "totem").commit()
        assertEquals("https://app.vendor.example/totem/c1?t=abc", shadowOf(webView(launch())).lastLoadedUrl)
    }

    @Test
    fun `the client keeps to trusted hosts, replaces the view of a gone renderer and shows the offline page`() {
        val main = launch()
        var web = webView(main)
        val client = shadowOf(web).webViewClient
        // false lets the WebView load the URL itself; a host that only ends in the same letters,
        // with no dot before them, and a data URL are refused with true.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://app.vendor.example/totem/c1")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://vendor.example/")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://fakevendor.example/")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("data:text/html,oi")))

        // The base URL names clinic c2, unlike the c1 page from launch, so the reload asserted
        // below shows the replacement reopens the page shown when the renderer died.
        web.loadDataWithBaseURL(null, "<p>senha</p>", "text/html", "UTF-8", "https://app.vendor.example/totem/c2")
        // Returning true tells the WebView the app has handled the loss; with false, the system
        // would end the app.
        assertTrue(client.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        assertTrue(shadowOf(web).wasDestroyCalled())
        web = webView(main)
        assertTrue(web.isAttachedToWindow && !shadowOf(web).wasDestroyCalled())
        assertEquals("https://app.vendor.example/totem/c2", shadowOf(web).lastLoadedUrl)
        // The print bridge must be added to the replacement view again.
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidPrinter") != null)

        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        client.onReceivedError(web, request("https://app.vendor.example/logo.png", mainFrame = false), error)
        // A failed subresource leaves the page alone: no offline HTML has been loaded.
        assertNull(shadowOf(web).lastLoadData)
        client.onReceivedError(web, request("https://app.vendor.example/painel/c1"), error)
        assertTrue(shadowOf(web).lastLoadData.data.contains("Sem conexão"))
    }

    @Test
    fun `back goes back in the web history, and with none moves the task to back`() {
        val main = launch()
        shadowOf(webView(main)).setCanGoBack(true)
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView(main)).goBackInvocations)
        assertFalse(shadowOf(main).isTaskMovedToBack)

        shadowOf(webView(main)).setCanGoBack(false)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(main).isTaskMovedToBack)
        assertFalse(main.isFinishing)
    }

    /**
     * Calls printTicket as the page would, then waits until a new script has been evaluated in the
     * view and returns it; the result is expected as a call of onTicketPrintResult.
     */
    private fun pageGets(web: WebView, ticket: String): String? {
        val before = shadowOf(web).lastEvaluatedJavascript
        (shadowOf(web).getJavascriptInterface("AndroidPrinter") as MainActivity.ThinFlowPrinterInterface).printTicket(ticket)
        waitUntil { shadowOf(web).lastEvaluatedJavascript != before }
        return shadowOf(web).lastEvaluatedJavascript
    }

    @Test
    fun `a ticket reaches the printer as ESC-POS bytes and the page gets SUCCESS`() {
        prefs.edit().putString("printer_ip_wifi", "127.0.0.1").commit()
        val web = webView(launch())
        // Binding before the print lets the app's connection wait in the backlog, so SUCCESS can
        // be checked before accept.
        ServerSocket(9100, 1, InetAddress.getLoopbackAddress()).use { printer ->
            val ticket = """{"clinicName":"Clínica Sol","display":"A012","typeName":"Geral","date":"15/12/2026","time":"10:30"}"""
            assertTrue(pageGets(web, ticket)!!.endsWith("onTicketPrintResult('SUCCESS',null)"))
            // readAllBytes returns only once the app closes its connection, so the whole ticket is
            // compared.
            val received = printer.accept().use { it.getInputStream().readAllBytes() }

            fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
            fun text(s: String) = s.toByteArray(Charset.forName("IBM850"))
            val dashes = "-".repeat(48) + "\n"
            // ESC @ resets, ESC t 2 selects code page 850 (hence IBM850), ESC a 1 centers, ESC E 1
            // and 0 put bold around the upper-cased clinic name, GS ! 0x11 doubles the ticket
            // number until GS ! 0, and GS V 65 5 ends with feed and cut.
            val expected = bytes(0x1B, 0x40, 0x1B, 0x74, 2, 0x1B, 0x61, 1, 0x1B, 0x45, 1) + text("CLÍNICA SOL\n") +
                bytes(0x1B, 0x45, 0) + text("$dashes\nSENHA\n") + bytes(0x1D, 0x21, 0x11) + text("A012\n") +
                bytes(0x1D, 0x21, 0) + text("\nGeral\n15/12/2026  10:30\n${dashes}Aguarde ser chamado no painel\n\n") +
                bytes(0x1B, 0x61, 0, 0x0A, 0x0A, 0x1D, 0x56, 0x41, 5)
            assertArrayEquals(expected, received)
        }
    }

    @Test
    fun `no printer address, bad JSON and a refused connection give ERROR with a message`() {
        val web = webView(launch())
        // Without printer_ip_wifi, the error is a fixed message in single quotes, even though {}
        // parses.
        assertTrue(pageGets(web, "{}")!!.endsWith("onTicketPrintResult('ERROR','Impressora não configurada')"))
        prefs.edit().putString("printer_ip_wifi", "127.0.0.1").commit()
        // Text that is not JSON fails with a message that reaches the page as a double-quoted
        // string.
        assertTrue(pageGets(web, "senha A012")!!.contains("onTicketPrintResult('ERROR',\""))
        // Nothing listens on 9100 now, so the connection is refused.
        assertTrue(pageGets(web, "{}")!!.contains("onTicketPrintResult('ERROR',\"Connection refused"))
    }
}

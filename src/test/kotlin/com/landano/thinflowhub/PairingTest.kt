/*
 * Covers the pairing flow and where a launch leads. An unpaired launch hands over to
 * PairingActivity, a suspended one goes to the lock screen, and a paired one starts the check-in
 * thread and shows the web panel. Further tests pair as totem and read back every stored value,
 * abandon an attempt and then lose the server, and confirm the device token is not written as
 * plain text.
 */
package com.landano.thinflowhub

import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PairingTest : DeviceTest() {

    @Test
    fun `launch opens pairing unpaired, the lock screen suspended, else check-in and the panel`() {
        launch().let {
            assertEquals(PairingActivity::class.java.name, next(it))
            assertTrue(it.isFinishing)
        }
        // commit() writes synchronously, so the next launch already reads these values.
        prefs.edit().putBoolean("is_paired", true).putBoolean("suspended", true).commit()
        assertEquals(SuspendedLockActivity::class.java.name, next(launch()))

        prefs.edit().putBoolean("suspended", false).commit()
        (app as ThinFlowHubApplication).onCreate()
        assertTrue(Thread.getAllStackTraces().keys.any { it.name == "DeviceCheckIn" })
        val main = launch()
        assertFalse(main.isFinishing)
        assertNotNull(shadowOf(main.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun `pairing as totem shows the PIN and stores what the owner confirmed`() {
        val deviceId = pair(R.id.btn_role_totem) {
            assertEquals(View.GONE, it.findViewById<View>(R.id.ll_role_selection).visibility)
            assertEquals(View.VISIBLE, it.findViewById<View>(R.id.ll_pin_display).visibility)
            assertEquals("Totem", it.findViewById<TextView>(R.id.tv_selected_role_label).text)
        }
        assertTrue(prefs.getBoolean("is_paired", false))
        assertEquals("totem", prefs.getString("device_role", null))
        assertEquals(deviceId, prefs.getString("device_id", null))
        assertEquals("c1", prefs.getString("clinic_id", null))
        assertEquals("abc", prefs.getString("public_token", null))
        assertEquals("127.0.0.1", prefs.getString("printer_ip_wifi", null))
        val token = SecurePrefs.get(app, "com.landano.thinflowhub.SECURE").getString("device_token", null)
        // With the stored token, the server's check-in succeeds and reports clinic c1 as not
        // suspended, so the token belongs to the confirmed device.
        assertFalse(ApiClient.checkin(token!!).getBoolean("suspended"))
    }

    @Test
    fun `voltar stops polling and an unreachable server shows an error`() {
        val pairing = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        val pin = pairing.findViewById<TextView>(R.id.tv_pairing_pin)
        val roles = pairing.findViewById<View>(R.id.ll_role_selection)
        pairing.findViewById<View>(R.id.btn_role_painel).performClick()
        waitUntil { pin.text.isNotEmpty() }
        pairing.findViewById<View>(R.id.btn_voltar_selecao).performClick()
        assertEquals(View.VISIBLE, roles.visibility)
        assertEquals(View.GONE, pairing.findViewById<View>(R.id.ll_pin_display).visibility)

        // The PIN is confirmed after Voltar, then 10 s of looper time pass, more than three 3000
        // ms poll intervals, without MainActivity being started, so the abandoned attempt no
        // longer polls.
        owner("confirm?pin=${pin.text}&clinicId=c1")
        val later = SystemClock.uptimeMillis() + 10_000
        waitUntil { SystemClock.uptimeMillis() > later }
        assertEquals(null, next(pairing))

        // With the server gone, the start call of the new attempt fails and the status text shows
        // the failure.
        server.stop()
        pairing.findViewById<View>(R.id.btn_role_totem).performClick()
        val status = pairing.findViewById<TextView>(R.id.tv_pairing_status)
        waitUntil { status.text.startsWith("Falha no pareamento") }
        assertEquals(View.VISIBLE, roles.visibility)
        assertFalse(prefs.getBoolean("is_paired", false))
    }

    @Test
    fun `the device token is stored encrypted and reads back`() {
        SecurePrefs.get(app, "com.landano.thinflowhub.SECURE").edit().putString("device_token", "tok-9f3a").commit()
        assertEquals("tok-9f3a", SecurePrefs.get(app, "com.landano.thinflowhub.SECURE").getString("device_token", null))
        // Reads the XML that SharedPreferences writes for the SECURE file; neither the key name
        // nor the value may appear there.
        val file = File(app.dataDir, "shared_prefs/com.landano.thinflowhub.SECURE.xml").readText()
        assertFalse(file.contains("tok-9f3a"))
        assertFalse(file.contains("device_token"))
    }
}

/*
 * After the owner revokes the paired device, the open MainActivity must finish toward
 * PairingActivity, with is_paired removed rather than set false and the device token gone, and
 * pairing again must work.
 */
package com.landano.thinflowhub

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RevokeTest : DeviceTest() {

    @Test
    fun `a revoked device forgets its pairing, shows the pairing screen and can pair again`() {
        val deviceId = pair(R.id.btn_role_totem)
        val main = launch()
        owner("revoke?deviceId=$deviceId")
        waitUntil { main.isFinishing }
        assertEquals(PairingActivity::class.java.name, next(main))
        assertFalse(prefs.contains("is_paired"))
        assertNull(SecurePrefs.get(app, "com.landano.thinflowhub.SECURE").getString("device_token", null))

        pair(R.id.btn_role_totem)
        assertTrue(prefs.getBoolean("is_paired", false))
    }
}

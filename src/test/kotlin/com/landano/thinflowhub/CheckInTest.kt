/*
 * Checks the check-in loop against the server's suspend and lift: the listener first hears exactly
 * one true and the suspended preference is stored, then, with nothing restarted, a later check-in
 * must bring false within the 15-second wait.
 */
package com.landano.thinflowhub

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CheckInTest : DeviceTest() {

    @Test
    fun `each check-in stores suspended and tells the listener, again after the poll interval`() {
        pair(R.id.btn_role_painel)
        val heard = mutableListOf<Boolean>()
        DeviceCheckInManager.listener = object : DeviceCheckInManager.Listener {
            override fun onSuspendedChanged(suspended: Boolean) { heard += suspended }
            override fun onDeviceRevoked() {}
        }
        owner("suspend?clinicId=c1")
        DeviceCheckInManager.start(app)
        waitUntil { heard.isNotEmpty() }
        assertEquals(listOf(true), heard)
        assertTrue(prefs.getBoolean("suspended", false))

        owner("lift?clinicId=c1")
        waitUntil { heard.last() == false }
        assertFalse(prefs.getBoolean("suspended", true))
    }
}

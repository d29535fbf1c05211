/*
 * Suspending clinic c1 makes the open panel finish toward SuspendedLockActivity; lifting it makes
 * the lock screen finish toward MainActivity, which then stays open on launch.
 */
package com.landano.thinflowhub

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric

class SuspendTest : DeviceTest() {

    @Test
    fun `suspending the clinic locks the panel and lifting it brings the panel back`() {
        pair(R.id.btn_role_painel)
        val main = launch()
        owner("suspend?clinicId=c1")
        waitUntil { main.isFinishing }
        assertEquals(SuspendedLockActivity::class.java.name, next(main))

        val lock = Robolectric.buildActivity(SuspendedLockActivity::class.java).setup().get()
        owner("lift?clinicId=c1")
        waitUntil { lock.isFinishing }
        assertEquals(MainActivity::class.java.name, next(lock))
        assertFalse(launch().isFinishing)
    }
}

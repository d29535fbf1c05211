/*
 * Shared setup for the Robolectric tests. Before each test the keystore provider is installed and
 * a new pairing server starts on port 18080 with a one-second check-in interval; after it, that
 * server stops, so devices and suspensions never carry over. The helpers act as the user and the
 * clinic owner: owner posts to the server's owner routes, waitUntil alternates idling the main
 * looper with real sleeps, and pair walks the pairing screen through to MainActivity.
 */
package com.landano.thinflowhub

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStub
import stubs.PairingServer

/**
 * What the tests share: the pairing server stand-in on 127.0.0.1 with the app's API setting pointed at it, the
 * keystore stand-in, and the host's part of the start (the main looper runs while the app's threads work).
 * Surefire gives each test class a JVM of its own, as DeviceCheckInManager starts once a process.
 */
@RunWith(RobolectricTestRunner::class)
abstract class DeviceTest {
    protected val app: Context get() = RuntimeEnvironment.getApplication()
    protected val prefs: SharedPreferences get() = app.getSharedPreferences("com.landano.thinflowhub.PREFS", Context.MODE_PRIVATE)
    protected lateinit var server: PairingServer

    @Before
    fun startStandIns() {
        // This port, the one passed to PairingServer and the one in owner must stay the same.
        System.setProperty("thinflow.api.url", "http://127.0.0.1:18080")
        AndroidKeyStoreStub.install()
        server = PairingServer(18080, 1)
    }

    @After
    fun stopServer() = server.stop()

    protected fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "waited 15 s in vain" }
            // Tasks posted to the main looper run only when the test idles it; each round also
            // moves the fake clock 100 ms, so a 3000 ms pairing poll comes due after 30 rounds
            // while only about 0.6 s of real sleep passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    protected fun owner(call: String): JSONObject {
        val connection = URL("http://127.0.0.1:18080/owner/$call").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // Reading the body is what sends the POST; a 404, such as confirm with no pending PIN,
        // makes inputStream throw.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    protected fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The activity that the app asked to start last, taken as the host takes it. */
    protected fun next(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    /** Pairs through PairingActivity as the user and the clinic owner do; [onPin] sees the screen with the PIN. */
    protected fun pair(card: Int, onPin: (PairingActivity) -> Unit = {}): String {
        val pairing = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        pairing.findViewById<View>(card).performClick()
        val pin = pairing.findViewById<TextView>(R.id.tv_pairing_pin)
        waitUntil { pin.text.isNotEmpty() }
        onPin(pairing)
        // The server answers confirm with the device id, which pair returns so a test can revoke
        // that device.
        val deviceId = owner("confirm?pin=${pin.text}&clinicId=c1&publicToken=abc&printerIp=127.0.0.1").getString("deviceId")
        waitUntil { pairing.isFinishing }
        check(next(pairing) == MainActivity::class.java.name)
        return deviceId
    }
}

/*
 * Shows a full-screen suspension notice built in code and tries to pin the app with lock task
 * mode. While resumed it is the check-in manager's listener: the end of suspension returns to the
 * main screen, and revocation sends the device to pairing. It takes the listener slot in onResume
 * and clears it in onPause only if it still holds it, in the same way as the main screen.
 */
package com.landano.thinflowhub

import android.app.ActivityManager
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Lock screen shown while the device is suspended.
 * Tries to keep the app pinned with lock task mode.
 */
class SuspendedLockActivity : AppCompatActivity(), DeviceCheckInManager.Listener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Title and explanation are stacked vertically and centered, with the whole column
        // centered inside a dark full-screen frame.
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity     = Gravity.CENTER
            setPadding(64, 64, 64, 64)
        }
        layout.addView(TextView(this).apply {
            text      = "Tela suspensa"
            setTextColor(Color.WHITE)
            textSize  = 26f
            gravity   = Gravity.CENTER
        })
        layout.addView(TextView(this).apply {
            text     = "Esta clínica está com pendência financeira. Peça ao responsável pra acessar o Painel Administrativo do ThinFlow ou entrar em contato com o suporte Acme pra regularizar."
            setTextColor(Color.parseColor("#94A3B8"))
            textSize = 15f
            gravity  = Gravity.CENTER
            setPadding(0, 24, 0, 0)
        })

        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#0F172A"))
            addView(layout, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
        })
    }

    override fun onResume() {
        super.onResume()
        // Registered only while visible, so check-in changes reach this screen only when it is in
        // front.
        DeviceCheckInManager.listener = this
    }

    override fun onPause() {
        super.onPause()
        // Cleared only if it still points here, so a listener already set by the next screen is
        // kept.
        if (DeviceCheckInManager.listener == this) DeviceCheckInManager.listener = null
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.decorView.postDelayed({
                val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                // 1.5 seconds after gaining focus, lock task is requested only if none is active;
                // any exception from it is ignored.
                if (am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                    try { startLockTask() } catch (_: Exception) {}
                }
            }, 1500)
        }
    }

    override fun onSuspendedChanged(suspended: Boolean) {
        // Only the end of suspension acts; a repeated suspended signal leaves the lock screen in
        // place.
        if (!suspended) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    override fun onDeviceRevoked() {
        // Revocation goes to pairing whether or not the device is still suspended.
        startActivity(Intent(this, PairingActivity::class.java))
        finish()
    }
}

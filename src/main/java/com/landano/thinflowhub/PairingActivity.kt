/*
 * Drives the device side of pairing. A role button starts an attempt: a background call returns a
 * device id and PIN, then the main-thread handler asks for the status every three seconds until it
 * reads confirmed, and the confirmed values are saved before MainActivity takes over. Each network
 * call goes through inBackground, which delivers its answer only while the attempt number it was
 * given still equals attempt. stopPolling bumps that number and empties the handler, so going
 * back, choosing again, a failure or onDestroy cuts the old chain off.
 */
package com.landano.thinflowhub

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.landano.thinflowhub.databinding.ActivityPairingBinding
import org.json.JSONObject

/**
 * Pairing screen: the user picks the role (painel or totem), the server gives a PIN, and once the
 * clinic owner confirms that PIN the pairing is stored and MainActivity opens.
 */
class PairingActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPairingBinding
    /**
     * Carries both the delayed polls and the posted answers, so one
     * removeCallbacksAndMessages(null) drops queued polls and undelivered answers together.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Bumped on every choice and on "Voltar", so answers of an abandoned attempt are dropped. */
    private var attempt = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPairingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnRolePainel.setOnClickListener { startPairing("painel") }
        binding.btnRoleTotem.setOnClickListener { startPairing("totem") }
        binding.btnVoltarSelecao.setOnClickListener { showRoleSelection() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also bumps attempt, so a status call still running when the screen goes cannot save a
        // pairing or touch the destroyed views.
        stopPolling()
    }

    private fun stopPolling() {
        attempt++
        mainHandler.removeCallbacksAndMessages(null)
    }

    private fun showRoleSelection() {
        stopPolling()
        binding.llPinDisplay.visibility = View.GONE
        binding.llRoleSelection.visibility = View.VISIBLE
    }

    private fun startPairing(role: String) {
        stopPolling()
        // Read after stopPolling bumped the counter, so it names the new attempt: a counter at 2
        // becomes 3, and this attempt's callbacks check for 3.
        val current = attempt
        binding.llRoleSelection.visibility = View.GONE
        binding.llPinDisplay.visibility = View.VISIBLE
        binding.tvSelectedRoleLabel.text = if (role == "totem") "Totem" else "Painel"
        binding.tvPairingPin.text = ""
        binding.pbPairingLoading.visibility = View.VISIBLE
        binding.tvPairingStatus.text = "Gerando PIN…"

        inBackground(current, { ApiClient.startPairing(role) }) { resp ->
            val deviceId = resp.getString("deviceId")
            binding.tvPairingPin.text = resp.getString("pin")
            binding.tvPairingStatus.text = "Digite este PIN no Painel Administrativo da clínica"
            poll(current, role, deviceId)
        }
    }

    private fun poll(current: Int, role: String, deviceId: String) {
        // The next status call is scheduled only from the previous answer, so an attempt never has
        // two calls in flight, and the spacing is 3000 ms plus the call's own time.
        mainHandler.postDelayed({
            inBackground(current, { ApiClient.pairingStatus(deviceId) }) { resp ->
                if (resp.optString("status") == "confirmed") savePairing(role, deviceId, resp)
                else poll(current, role, deviceId)
            }
        }, POLL_INTERVAL_MS)
    }

    /**
     * Runs [call] off the main thread and hands its answer to [onAnswer] on the main thread, unless
     * the user moved on meanwhile. A failure shows its message and the role choice again.
     */
    private fun inBackground(current: Int, call: () -> JSONObject, onAnswer: (JSONObject) -> Unit) {
        Thread {
            val result = runCatching(call)
            mainHandler.post {
                // The thread cannot be stopped, so answers of an abandoned attempt still arrive
                // and are discarded here.
                if (current != attempt) return@post
                result.onSuccess(onAnswer).onFailure { e ->
                    stopPolling()
                    // The role buttons come back while the PIN block stays visible to carry the
                    // error text, so the user can retry at once.
                    binding.llRoleSelection.visibility = View.VISIBLE
                    binding.pbPairingLoading.visibility = View.GONE
                    binding.tvPairingPin.text = ""
                    binding.tvPairingStatus.text = "Falha no pareamento: ${e.message}"
                }
            }
        }.start()
    }

    private fun savePairing(role: String, deviceId: String, resp: JSONObject) {
        // clinicId and publicToken use getString, which throws when the key is absent, while
        // printerIpWifi uses optString and stores an empty string if missing; only the device
        // token goes to the SecurePrefs file.
        getSharedPreferences("com.landano.thinflowhub.PREFS", MODE_PRIVATE).edit()
            .putBoolean("is_paired", true)
            .putString("device_role", role)
            .putString("device_id", deviceId)
            .putString("clinic_id", resp.getString("clinicId"))
            .putString("public_token", resp.getString("publicToken"))
            .putString("printer_ip_wifi", resp.optString("printerIpWifi"))
            .apply()
        SecurePrefs.get(this, "com.landano.thinflowhub.SECURE").edit()
            .putString("device_token", resp.getString("deviceToken"))
            .apply()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private companion object {
        const val POLL_INTERVAL_MS = 3000L
    }
}

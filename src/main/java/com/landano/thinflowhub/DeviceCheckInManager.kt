package com.landano.thinflowhub

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

/**
 * Gerencia o check-in periódico do device enquanto está pareado. Roda numa thread em background, batendo no
 * POST /device-pairing/checkin (com o device_token do SECURE prefs) a cada pollIntervalSeconds e atualizando a flag
 * `suspended` nas prefs. Se o servidor responde 401 (device revogado), limpa as prefs e o SECURE prefs e avisa o
 * `listener` na thread principal.
 *
 * A thread NÃO mata a si mesma em NENHUM caso (loop infinito): erros loggam, esperam `FAILURE_RETRY_MS` e tentam
 * de novo. Enquanto o device ainda não tá pareado (sem device_token salvo), a thread não faz chamada nenhuma.
 */
object DeviceCheckInManager {

    private const val TAG = "DeviceCheckIn"
    private val FAILURE_RETRY_MS = 5 * 60 * 1000L // 5 min em falha ou enquanto não pareado

    interface Listener {
        fun onSuspendedChanged(suspended: Boolean)
        fun onDeviceRevoked()
    }

    var listener: Listener? = null

    @Volatile
    private var started = false

    /** Inicia a thread de check-in uma única vez por processo. */
    fun start(context: Context) {
        if (started) return
        started = true
        // The application context is kept because the thread lives for the whole process and would
        // otherwise hold on to the caller's context.
        val appContext = context.applicationContext
        Thread({ loop(appContext) }, "DeviceCheckIn").start()
    }

    private fun loop(context: Context) {
        val prefs = context.getSharedPreferences("com.landano.thinflowhub.PREFS", Context.MODE_PRIVATE)
        val mainHandler = Handler(Looper.getMainLooper())
        while (true) {
            // This is reset on every pass, so only a successful check-in moves off the 5 min
            // fallback.
            var sleepMs = FAILURE_RETRY_MS
            // The token is read again on every pass, so a new pairing is picked up within one
            // fallback sleep.
            val token = SecurePrefs.get(context, "com.landano.thinflowhub.SECURE").getString("device_token", null)
            if (!token.isNullOrEmpty()) {
                try {
                    val resp = ApiClient.checkin(token)
                    val suspended = resp.optBoolean("suspended", false)
                    // If the field is missing this waits 86400 s (24 h); a value of 300 gives a
                    // sleep of 300000 ms.
                    val pollSeconds = resp.optLong("pollIntervalSeconds", 86400L)
                    prefs.edit().putBoolean("suspended", suspended).apply()
                    // The listener is read when the post runs on the main thread, so if it is null
                    // then the event is dropped.
                    mainHandler.post { listener?.onSuspendedChanged(suspended) }
                    sleepMs = pollSeconds * 1000L
                } catch (e: ApiClient.UnauthorizedException) {
                    Log.w(TAG, "Device revogado pelo dono — voltando pro pareamento")
                    prefs.edit().clear().apply()
                    // Clearing removes device_token, so later passes make no request until the
                    // device is paired again.
                    SecurePrefs.get(context, "com.landano.thinflowhub.SECURE").edit().clear().apply()
                    mainHandler.post { listener?.onDeviceRevoked() }
                    // sleepMs continua no fallback de falha (5 min) enquanto não tem novo pareamento.
                } catch (e: Exception) {
                    Log.w(TAG, "Check-in falhou (sem rede? tenta de novo em breve): ${e.message}")
                }
            }
            SystemClock.sleep(sleepMs)
        }
    }
}

/*
 * Sends JSON requests to the pairing API and returns each response body as a JSONObject. The three
 * public calls build a URL under BASE_URL and pass it to request. That method sets timeouts and
 * headers, writes any body, and reads the response, turning 401 into UnauthorizedException and any
 * other non-2xx code into IOException.
 */
package com.landano.thinflowhub

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ApiClient {
    // ApiClient é um client HTTP simples usando HttpURLConnection.
    private val BASE_URL = System.getProperty("thinflow.api.url", "https://api.pairing.example")
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 10_000

    class UnauthorizedException(message: String) : IOException(message)

    fun startPairing(role: String): JSONObject {
        val body = JSONObject().put("role", role)
        return request("POST", "$BASE_URL/device-pairing/start", body = body)
    }

    fun pairingStatus(deviceId: String): JSONObject {
        return request("GET", "$BASE_URL/device-pairing/$deviceId/status")
    }

    fun checkin(deviceToken: String): JSONObject {
        return request("POST", "$BASE_URL/device-pairing/checkin", deviceToken = deviceToken)
    }

    private fun request(method: String, url: String, body: JSONObject? = null, deviceToken: String? = null): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("Content-Type", "application/json")
            if (deviceToken != null) {
                connection.setRequestProperty("X-Device-Token", deviceToken)
            }
            if (body != null) {
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            }
            val code = connection.responseCode
            // Non-2xx responses are read from errorStream, which may be null; text then falls back
            // to "{}".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.let {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { reader -> reader.readText() }
            } ?: "{}"
            // 401 is checked before the generic non-2xx case so callers can tell a revoked token
            // apart from other failures.
            if (code == 401) throw UnauthorizedException(text)
            if (code !in 200..299) throw IOException("HTTP $code: $text")
            return JSONObject(text)
        } finally {
            // Runs on success and on every thrown exception alike.
            connection.disconnect()
        }
    }
}

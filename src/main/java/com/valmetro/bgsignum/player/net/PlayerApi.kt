/*
 * Talks to the player backend by JSON POST requests for device pairing and periodic heartbeats.
 * Each public suspend function builds a request body, calls post on the IO dispatcher and maps the
 * JSON reply into a result object. Pairing takes two steps: createPairingRequest returns the id
 * and pollSecret that pollPairingRequest needs. Heartbeats send the device token as a Bearer
 * header. Any non-2xx status raises ApiHttpException.
 */
package com.valmetro.bgsignum.player.net

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Minimal HTTP client for the player endpoints. Uses
 * `HttpURLConnection`. Coroutine-friendly.
 */
class PlayerApi(private val baseUrl: String = "https://player-api.example") {

    suspend fun createPairingRequest(
        deviceName: String,
        deviceModel: String,
        appVersion: String,
        localIp: String?,
    ): PairingRequest = withContext(Dispatchers.IO) {
        // When localIp is null, the key is left out entirely rather than sent as a JSON null.
        val body = JSONObject().apply {
            put("deviceName", deviceName)
            put("deviceModel", deviceModel)
            put("platform", "android-full")
            put("appVersion", appVersion)
            if (localIp != null) put("localIp", localIp)
        }
        // No Authorization header is sent. getString throws JSONException if id, pairingCode or
        // pollSecret is missing, while pollIntervalSeconds falls back to 5.
        val json = post("/api/v1/player/pairing-requests", body, authToken = null)
        PairingRequest(
            id = json.getString("id"),
            pairingCode = json.getString("pairingCode"),
            pollSecret = json.getString("pollSecret"),
            pollIntervalSeconds = json.optInt("pollIntervalSeconds", 5),
        )
    }

    suspend fun pollPairingRequest(id: String, pollSecret: String): PairingPollResult =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply { put("secret", pollSecret) }
            val json = post("/api/v1/player/pairing-requests/$id/poll", body, authToken = null)
            // optString yields an empty string for a missing key, so takeIf turns an absent or
            // empty deviceId or deviceToken into null. heartbeatIntervalSeconds becomes null when
            // absent instead of taking a default.
            PairingPollResult(
                status = json.getString("status"),
                deviceId = json.optString("deviceId").takeIf { it.isNotEmpty() },
                deviceToken = json.optString("deviceToken").takeIf { it.isNotEmpty() },
                deviceTokenIssued = json.optBoolean("deviceTokenIssued", false),
                heartbeatIntervalSeconds = if (json.has("heartbeatIntervalSeconds"))
                    json.getInt("heartbeatIntervalSeconds") else null,
            )
        }

    suspend fun heartbeat(
        deviceToken: String,
        appVersion: String,
        localIp: String?,
        diskTotalMb: Long,
        diskFreeMb: Long,
    ): HeartbeatResult = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("appVersion", appVersion)
            put("platform", "android-full")
            put("diskTotalMb", diskTotalMb)
            put("diskFreeMb", diskFreeMb)
            if (localIp != null) put("localIp", localIp)
        }
        // The deviceToken argument authenticates this call.
        val json = post("/api/v1/player/heartbeat", body, authToken = deviceToken)
        HeartbeatResult(
            deviceName = json.optString("deviceName").takeIf { it.isNotEmpty() },
            heartbeatIntervalSeconds = if (json.has("heartbeatIntervalSeconds"))
                json.getInt("heartbeatIntervalSeconds") else null,
        )
    }

    /**
     * Blocking call, so callers run it inside withContext(Dispatchers.IO). It returns the parsed
     * response body or throws.
     */
    private fun post(path: String, body: JSONObject, authToken: String?): JSONObject {
        val url = URL(baseUrl + path)
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                if (authToken != null) setRequestProperty("Authorization", "Bearer $authToken")
            }

            connection.outputStream.use { stream ->
                stream.write(body.toString().toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode completes the request and can block for up to READ_TIMEOUT_MS.
            val code = connection.responseCode
            // For example, 204 passes this check and 401 throws ApiHttpException(401) before any
            // body is read. An empty body makes the JSONObject constructor throw JSONException.
            if (code !in 200..299) {
                throw ApiHttpException(code)
            }

            val text = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            return JSONObject(text)
        } finally {
            // Runs after a success and after any exception, including ApiHttpException.
            connection.disconnect()
        }
    }

    private companion object {
        /**
         * Timeout values are in milliseconds: 10 s to connect and 15 s to read.
         */
        const val CONNECT_TIMEOUT_MS = 10_000
        const val READ_TIMEOUT_MS = 15_000
    }
}

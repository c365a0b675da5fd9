package com.valmetro.bgsignum.player.storage

import android.content.Context

/**
 * Eşleşmeden gelen kimlik bilgileri; uygulamanın SharedPreferences'ında saklanır, böylece
 * aktivite yeniden oluşturulsa da player eşleşmiş kalır.
 */
class CredentialStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Null until paired. */
    var deviceToken: String?
        get() = prefs.getString(KEY_DEVICE_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_DEVICE_TOKEN, value).apply()

    /** Null until paired. */
    var deviceId: String?
        get() = prefs.getString(KEY_DEVICE_ID, null)
        set(value) = prefs.edit().putString(KEY_DEVICE_ID, value).apply()

    /** The base of the heartbeat wait and of its backoff; 30 s while the server has sent none. */
    var heartbeatIntervalSeconds: Int
        get() = prefs.getInt(KEY_HEARTBEAT_INTERVAL, DEFAULT_HEARTBEAT_INTERVAL_SECONDS)
        set(value) = prefs.edit().putInt(KEY_HEARTBEAT_INTERVAL, value).apply()

    fun clear() {
        // This removes the interval too, so it falls back to 30 s until the next pairing stores
        // one.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS_NAME = "credentials"
        const val KEY_DEVICE_TOKEN = "device_token"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_HEARTBEAT_INTERVAL = "heartbeat_interval_seconds"
        const val DEFAULT_HEARTBEAT_INTERVAL_SECONDS = 30
    }
}

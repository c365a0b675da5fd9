/*
 * Pairs the device with a server and then keeps reporting it as online, and shows each stage on
 * screen. A single coroutine starts in onStart and is cancelled in onStop. It runs
 * pairUntilApproved while no device token is stored and heartbeatUntilInvalid once one is.
 * CredentialStore holds the shared state: pairing writes the token, device id and interval, and
 * heartbeats read the token and interval. The show helpers switch between the pairing and paired
 * views and are called from these loops, which run on the main thread through lifecycleScope.
 */
package com.valmetro.bgsignum.player

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.valmetro.bgsignum.player.net.ApiHttpException
import com.valmetro.bgsignum.player.net.PlayerApi
import com.valmetro.bgsignum.player.qr.QrEncoder
import com.valmetro.bgsignum.player.storage.CredentialStore
import com.valmetro.bgsignum.player.util.DeviceInfo
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Player ana ekranı: eşleşme (pairing) veya bağlı durum (heartbeat).
 *
 * Bu akış yalnızca STARTED iken (onStart..onStop) çalışır.
 */
class MainActivity : ComponentActivity() {

    // bgsignum.serverUrl, when set, points the player at another server (a run or a test here).
    private val api = PlayerApi(System.getProperty("bgsignum.serverUrl") ?: BuildConfig.SERVER_URL)
    /**
     * Assigned in onCreate; whether its deviceToken is null decides which loop runs on each pass.
     */
    private lateinit var credentials: CredentialStore

    private lateinit var pairingView: View
    private lateinit var pairedView: View
    private lateinit var pairingCode: TextView
    private lateinit var pairingStatus: TextView
    private lateinit var pairingQr: ImageView
    private lateinit var pairedDevice: TextView
    private lateinit var pairedStatus: TextView

    /**
     * Holds the running loop so onStart can cancel a leftover one before launching and onStop can
     * cancel it; null while stopped.
     */
    private var flowJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        credentials = CredentialStore(applicationContext)

        pairingView = findViewById(R.id.pairing_view)
        pairedView = findViewById(R.id.paired_view)
        pairingCode = findViewById(R.id.pairing_code)
        pairingStatus = findViewById(R.id.pairing_status)
        pairingQr = findViewById(R.id.pairing_qr)
        pairedDevice = findViewById(R.id.paired_device)
        pairedStatus = findViewById(R.id.paired_status)
    }

    override fun onStart() {
        super.onStart()
        // Yalnız ön plandayken; onStop'ta bu akış tamamen durur.
        flowJob?.cancel()
        // Each pass re-reads the token, so when either loop returns, the loop that matches the
        // current credentials runs next.
        flowJob = lifecycleScope.launch {
            while (isActive) {
                if (credentials.deviceToken == null) {
                    pairUntilApproved()
                } else {
                    heartbeatUntilInvalid()
                }
            }
        }
    }

    override fun onStop() {
        flowJob?.cancel()
        flowJob = null
        super.onStop()
    }

    /**
     * Pairing adımı: talep oluştur → kodu göster → onay veya süre dolana dek yokla.
     * Süre dolar veya reddedilirse yeni bir pairing request üretir.
     */
    private suspend fun pairUntilApproved() {
        // Applies only to failures while creating a request: 5, 10, 20, 40 seconds and so on, up
        // to 300, and reset after a request is created.
        var backoff = INITIAL_BACKOFF_SECONDS
        while (credentials.deviceToken == null) {
            showPairingScreen()
            pairingStatus.setText(R.string.pairing_connecting)

            val request = try {
                api.createPairingRequest(
                    deviceName = DeviceInfo.deviceName(),
                    deviceModel = DeviceInfo.deviceModel(),
                    appVersion = BuildConfig.VERSION_NAME,
                    localIp = DeviceInfo.localIp(),
                )
            } catch (e: IOException) {
                pairingStatus.setText(R.string.pairing_network_error)
                // Waits with the current value before doubling it, so the third failure in a row
                // waits 20 seconds and leaves 40 for the next.
                delay(backoff * 1000L)
                backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_SECONDS)
                continue
            }

            backoff = INITIAL_BACKOFF_SECONDS
            showPairingCode(request.pairingCode)
            pairingStatus.setText(R.string.pairing_waiting)

            // Governs polling of this request only; on errors it doubles (3, 6, 12, up to 300) and
            // returns to the server's value after any successful poll.
            var interval = request.pollIntervalSeconds
            while (true) {
                // The wait comes before each poll, so the first poll happens one interval after
                // the code is shown.
                delay(interval * 1000L)
                val result = try {
                    api.pollPairingRequest(request.id, request.pollSecret)
                } catch (e: ApiHttpException) {
                    // A 404 abandons this request and breaks to the outer loop, which creates a
                    // new one at once; any other HTTP error keeps polling the same request, more
                    // slowly.
                    if (e.statusCode == 404) {
                        // Talep bulunamadı → yeni pairing üret.
                        backoff = INITIAL_BACKOFF_SECONDS
                        break
                    }
                    // Diğer HTTP hataları: geri çekil, aynı talebe devam et.
                    pairingStatus.setText(R.string.pairing_network_error)
                    interval = (interval * 2).coerceAtMost(MAX_BACKOFF_SECONDS)
                    continue
                } catch (e: IOException) {
                    pairingStatus.setText(R.string.pairing_network_error)
                    interval = (interval * 2).coerceAtMost(MAX_BACKOFF_SECONDS)
                    continue
                }

                backoff = INITIAL_BACKOFF_SECONDS
                interval = request.pollIntervalSeconds

                // Any status not listed, such as "pending", falls through and the same request is
                // polled again.
                when (result.status) {
                    "approved" -> {
                        val token = result.deviceToken
                        if (token != null) {
                            credentials.deviceToken = token
                            credentials.deviceId = result.deviceId
                            // When the server sends no interval, the previously stored value stays
                            // in use.
                            result.heartbeatIntervalSeconds?.let {
                                credentials.heartbeatIntervalSeconds = it
                            }
                            // Returning with a token stored leaves this function directly, and
                            // onStart's loop then switches to heartbeats.
                            return // heartbeat döngüsüne geç
                        } else {
                            // Onaylandı ama token yok; kısa bekleyip yeni talep oluştur.
                            pairingStatus.setText(R.string.pairing_token_lost)
                            // Keeps the message on screen for 8 seconds, and break then starts a
                            // fresh request.
                            delay(REJECTED_PAUSE_SECONDS * 1000L)
                            break
                        }
                    }
                    "rejected" -> {
                        pairingStatus.setText(R.string.pairing_rejected)
                        // Same fixed pause as the token-lost case, then a new request.
                        delay(REJECTED_PAUSE_SECONDS * 1000L)
                        break
                    }
                    "expired" -> {
                        pairingStatus.setText(R.string.pairing_expired)
                        // Bu talep bitti; yeni pairing üretmek için dış döngü.
                        backoff = INITIAL_BACKOFF_SECONDS
                        break
                    }
                    // "pending" → döngü devam
                }
            }
        }
    }

    /**
     * Bağlı durum: belirlenen aralıkla heartbeat. 401 (kimlik geçersiz) olunca
     * kimlik silinir ve üst döngü pairing'e döner. Üst üste hatada üstel backoff,
     * başarıda beklenen aralığa dönülür (sınır: [MAX_BACKOFF_SECONDS]).
     */
    private suspend fun heartbeatUntilInvalid() {
        showPairedScreen()
        var failures = 0
        while (true) {
            // Re-read on each pass, so a token that becomes null ends this loop and hands control
            // back to onStart's loop.
            val token = credentials.deviceToken ?: return
            try {
                val result = api.heartbeat(
                    deviceToken = token,
                    appVersion = BuildConfig.VERSION_NAME,
                    localIp = DeviceInfo.localIp(),
                    diskTotalMb = DeviceInfo.diskTotalMb(filesDir),
                    diskFreeMb = DeviceInfo.diskFreeMb(filesDir),
                )
                // failures counts consecutive errors only, so one success restores the normal
                // interval.
                failures = 0
                // Sunucu bir aralık döndürdüyse sakla.
                result.heartbeatIntervalSeconds?.let {
                    credentials.heartbeatIntervalSeconds = it
                }
                showPairedOnline(result.deviceName)
                // Read after the update above, so an interval the server just sent applies to this
                // wait.
                delay(credentials.heartbeatIntervalSeconds * 1000L)
            } catch (e: ApiHttpException) {
                if (e.statusCode == 401) {
                    // clear() drops the stored credentials, and returning lets onStart's loop pair
                    // again.
                    credentials.clear()
                    return // üst döngü pairing'e döner
                }
                failures += 1
                showPairedOffline()
                // The paired screen stays visible and only the status turns to offline while
                // retries continue.
                delay(backoffSeconds(failures) * 1000L)
            } catch (e: IOException) {
                failures += 1
                showPairedOffline()
                delay(backoffSeconds(failures) * 1000L)
            }
        }
    }

    /** Taban aralık × 1, 2, 4, 8; [MAX_BACKOFF_SECONDS]'te tavan. */
    private fun backoffSeconds(failures: Int): Int {
        // The stored heartbeat interval is the base, so the backoff scales with it. With base 30:
        // failures 1→30, 2→60, 3→120, 4 or more→240. With base 60 and 4 failures, 480 is capped to
        // 300.
        val base = credentials.heartbeatIntervalSeconds
        // Callers pass failures of at least 1; capping the shift at 3 stops the multiplier at 8
        // and keeps the shift small however many failures pile up.
        val exp = (1 shl (failures - 1).coerceAtMost(3)) // 1,2,4,8
        return (base * exp).coerceAtMost(MAX_BACKOFF_SECONDS)
    }

    // --- Görünüm geçişleri ---

    private fun showPairingScreen() {
        // Clears the old code and hides the QR so a stale code is not shown while a new request is
        // being created.
        pairingView.visibility = View.VISIBLE
        pairedView.visibility = View.GONE
        pairingCode.text = ""
        pairingQr.visibility = View.GONE
    }

    private fun showPairingCode(code: String) {
        // Called only after a request succeeds, so the code and QR always belong to the request
        // now being polled.
        pairingCode.text = code
        // QR, kodu içeren cihazlar sayfası adresini taşır.
        val qrContent = "https://player-portal.example/app/devices?code=$code"
        // The bitmap is encoded at the qr_size dimension in the two QR colour resources.
        pairingQr.setImageBitmap(
            QrEncoder.encode(
                content = qrContent,
                sizePx = resources.getDimensionPixelSize(R.dimen.qr_size),
                colorDark = ContextCompat.getColor(this, R.color.color_qr_dark),
                colorLight = ContextCompat.getColor(this, R.color.color_qr_light),
            )
        )
        pairingQr.visibility = View.VISIBLE
    }

    private fun showPairedScreen() {
        pairingView.visibility = View.GONE
        pairedView.visibility = View.VISIBLE
        // The device name stays blank until a heartbeat returns one; the status starts as online.
        pairedDevice.text = ""
        pairedStatus.setText(R.string.paired_online)
        pairedStatus.setTextColor(ContextCompat.getColor(this, R.color.color_success))
    }

    private fun showPairedOnline(deviceName: String?) {
        // A null name keeps whatever text was shown before.
        if (deviceName != null) {
            pairedDevice.text = getString(R.string.paired_device_name, deviceName)
        }
        pairedStatus.setText(R.string.paired_online)
        pairedStatus.setTextColor(ContextCompat.getColor(this, R.color.color_success))
    }

    private fun showPairedOffline() {
        pairedStatus.setText(R.string.paired_offline)
        pairedStatus.setTextColor(ContextCompat.getColor(this, R.color.color_warning))
    }

    private companion object {
        /**
         * All values are in seconds and are multiplied by 1000 for delay; MAX_BACKOFF_SECONDS caps
         * both pairing and heartbeat backoff.
         */
        const val INITIAL_BACKOFF_SECONDS = 5
        const val MAX_BACKOFF_SECONDS = 300
        const val REJECTED_PAUSE_SECONDS = 8
    }
}

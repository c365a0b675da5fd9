/*
 * Drives MainActivity under Robolectric against an in-process SignageServer on a loopback port,
 * checking pairing, retries, heartbeats and backoff through the views, the stored credentials and
 * the server's request log. Time passes only as advance turns the main looper's clock in 50 ms
 * steps, with short real sleeps so requests on IO threads can land. await adds a timeout and
 * returns the looper time spent, which the timing assertions compare with expected waits. Most
 * tests start the activity through launch, and tearDown stops whatever was started.
 */
package com.valmetro.bgsignum.player

import android.graphics.drawable.BitmapDrawable
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.valmetro.bgsignum.player.net.ApiHttpException
import com.valmetro.bgsignum.player.net.PlayerApi
import com.valmetro.bgsignum.player.storage.CredentialStore
import com.valmetro.bgsignum.player.util.DeviceInfo
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.SignageServer

/** MainActivity as Robolectric creates it, against the stand-in server on a loopback port. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Binds an ephemeral port only to learn its number, then frees it so the server and url() can
     * share it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * JUnit builds a new instance per test, so each test gets its own server with empty logs; it
     * is a var because one test swaps it.
     */
    private var server = SignageServer(port).start()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @After
    fun tearDown() {
        if (::controller.isInitialized) controller.pause().stop()
        server.stop()
    }

    @Test
    fun pairsAndStoresTheCredentials() {
        launch()
        val code = awaitCode()
        val request = server.pairingRequests.single()
        assertEquals(DeviceInfo.deviceName(), request.fields.getString("deviceName"))
        assertEquals(DeviceInfo.deviceModel(), request.fields.getString("deviceModel"))
        assertEquals("0.1.0", request.fields.getString("appVersion"))
        // Makes sure the host has an IPv4 address, so the next check compares a real address.
        assertNotNull(DeviceInfo.localIp())
        assertEquals(DeviceInfo.localIp(), request.fields.getString("localIp"))
        assertEquals(request.code, code)
        // The QR must decode to the portal link with the shown code as its query.
        assertEquals("https://player-portal.example/app/devices?code=$code", decodeQr())
        assertEquals(activity.getString(R.string.pairing_waiting), text(R.id.pairing_status))

        // The server sends this value with the token on the first poll after approval, so a stored
        // 12 shows the player saved it from that reply.
        server.heartbeatIntervalSeconds = 12
        val device = pair(code, "Lobby")
        val store = CredentialStore(activity)
        assertEquals(device.token, store.deviceToken)
        assertEquals(device.id, store.deviceId)
        assertEquals(12, store.heartbeatIntervalSeconds)
        assertFalse(visible(R.id.pairing_view))
    }

    @Test
    fun pairingOutcomesLeadToANewCode() {
        launch()
        server.reject(awaitCode())
        await { text(R.id.pairing_status) == activity.getString(R.string.pairing_rejected) }
        // The wait is measured from when the rejected text appears, so this asserts at least 7.9 s
        // of looper time before the second pairing request.
        assertTrue(await { server.pairingRequests.size == 2 } >= 7_900)

        // The token of an approval is handed out once; the player comes too late for it.
        val taken = server.pairingRequests[1]
        await { text(R.id.pairing_code) == taken.code }
        server.approve(taken.code, "Lobby")
        // Polling with the request's own secret takes the one-time token, so the player's next
        // poll is approved without a deviceToken.
        runBlocking { PlayerApi(url()).pollPairingRequest(taken.id, taken.secret) }
        await { text(R.id.pairing_status) == activity.getString(R.string.pairing_token_lost) }
        // The same wait of at least 7.9 s applies, this time after the lost-token text.
        assertTrue(await { server.pairingRequests.size == 3 } >= 7_900)
        assertNull(CredentialStore(activity).deviceToken)

        // A server that no longer holds the request answers 404; one whose requests expire at once.
        server.stop()
        server = SignageServer(port, requestTtlSeconds = 0).start()
        // The count reaches 2 through one request after the 404 and another after the first poll
        // finds that request expired, since any age over 0 ms exceeds a TTL of 0.
        await { server.pairingRequests.size == 2 }
    }

    @Test
    fun triesAgainAfter5Then10SecondsWithoutAServer() {
        // The server is stopped before launch, so the very first pairing request fails to connect.
        server.stop()
        launch()
        await { text(R.id.pairing_status) == activity.getString(R.string.pairing_network_error) }
        val start = SystemClock.uptimeMillis()
        // At 5.5 s the retry due at 5 s has also failed, so the error text stays.
        advance(5_500)
        assertEquals(activity.getString(R.string.pairing_network_error), text(R.id.pairing_status))
        server.start()
        await { server.requests.isNotEmpty() }
        // The retry that reaches the restarted server comes 5 + 10 = 15 s after the first error,
        // within 400 ms.
        assertEquals(15_000.0, (SystemClock.uptimeMillis() - start).toDouble(), 400.0)
    }

    @Test
    fun heartbeatsShowTheDeviceOnlineAndStoreTheServersInterval() {
        launch()
        pair(awaitCode(), "Lobby")
        assertEquals(activity.getString(R.string.paired_online), text(R.id.paired_status))
        server.heartbeatIntervalSeconds = 7
        // A heartbeat reply carries the new 7, which the player must write to CredentialStore.
        await { CredentialStore(activity).heartbeatIntervalSeconds == 7 }
        // The heartbeat that brings the count to three must follow about 7 s after the store takes
        // 7, so the new interval governs the very next wait.
        assertEquals(7_000.0, await { heartbeats() == 3 }.toDouble(), 300.0)
    }

    @Test
    fun heartbeatFailuresShowOfflineAndRevocationPairsAgain() {
        server.heartbeatIntervalSeconds = 5
        launch()
        val device = pair(awaitCode(), "Lobby")
        server.stop()
        await { text(R.id.paired_status) == activity.getString(R.string.paired_offline) }
        assertEquals(activity.getColor(R.color.color_warning), statusColor())
        // Restarting the same instance keeps its devices, so the old token is accepted again.
        server.start()
        await { text(R.id.paired_status) == activity.getString(R.string.paired_online) }
        assertEquals(activity.getColor(R.color.color_success), statusColor())

        server.revoke(device.id)
        // Heartbeats with a revoked token get 401; the player must drop both credentials and show
        // a fresh code.
        awaitCode()
        assertNull(CredentialStore(activity).deviceToken)
        assertNull(CredentialStore(activity).deviceId)
    }

    @Test
    fun runsOnlyInTheForeground() {
        launch()
        pair(awaitCode(), "Lobby")
        controller.pause().stop()
        // The count is taken after stop, so the 60 s below must add no request at all.
        val sent = server.requests.size
        advance(60_000)
        assertEquals(sent, server.requests.size)

        controller.start()
        await { server.requests.size > sent }
        assertEquals("/api/v1/player/heartbeat", server.requests.last().first)
        assertTrue(visible(R.id.paired_view))
    }

    @Test
    fun heartbeatBackoffDoublesFromTheIntervalUpTo300Seconds() {
        // Only create() runs, so the activity is never started or resumed.
        val created = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // backoffSeconds is private, and Int::class.java is the primitive int it takes.
        val backoff = MainActivity::class.java.getDeclaredMethod("backoffSeconds", Int::class.java)
        backoff.isAccessible = true
        val store = CredentialStore(created)
        assertEquals(listOf(30, 60, 120, 240, 240), (1..5).map { backoff.invoke(created, it) })
        // A new CredentialStore writes the same preferences, and the results below show
        // backoffSeconds takes its base from there.
        store.heartbeatIntervalSeconds = 100
        // A base of 100 doubles to 200, and the next doubling, 400, is held at 300.
        assertEquals(listOf(100, 200, 300, 300), (1..4).map { backoff.invoke(created, it) })
        store.heartbeatIntervalSeconds = 400
        // A base above 300 gives 300 already for the first failure.
        assertEquals(300, backoff.invoke(created, 1))
    }

    @Test
    fun pollIntervalDoublesOnErrorsAndResetsAfterASuccess() {
        launch()
        awaitCode()
        val shown = SystemClock.uptimeMillis()
        server.stop()
        advance(10_000) // polls fail at 3 and 9 s, the next waits 12 s
        assertEquals(activity.getString(R.string.pairing_network_error), text(R.id.pairing_status))
        server.start()
        // Advances to 20.7 s after the code appeared, just before the poll due at 3 + 6 + 12 = 21
        // s.
        advance(shown + 20_700 - SystemClock.uptimeMillis())
        // The failed polls never reached the server, so none are logged yet.
        assertEquals(0, polls())
        advance(600)
        assertEquals(1, polls())
        advance(3_000) // back to the server's 3 s
        assertEquals(2, polls())
    }

    @Test
    fun playerApiLeavesOutAMissingAddressAndThrowsTheHttpStatus() = runBlocking {
        val api = PlayerApi(url())
        // A null localIp must leave the key out of the JSON body.
        val request = api.createPairingRequest("Screen", "Model", "0.1.0", localIp = null)
        assertFalse(server.pairingRequests.single().fields.has("localIp"))
        val error = assertThrows(ApiHttpException::class.java) {
            // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking.
            runBlocking { api.pollPairingRequest(request.id, "wrong secret") }
        }
        assertEquals(403, error.statusCode)
    }

    private fun url() = "http://127.0.0.1:$port"

    private fun launch() {
        // Points the player at this server; it is set before setup(), which creates, starts and
        // resumes the activity.
        System.setProperty("bgsignum.serverUrl", url())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Turns the main looper on Robolectric's clock, with short real pauses for the requests on IO
     * threads, for [millis] or until [done]; returns the time it took on that clock.
     */
    private fun advance(millis: Long, done: () -> Boolean = { false }): Long {
        val start = SystemClock.uptimeMillis()
        // done is checked before each step, so the time returned is a whole number of 50 ms steps
        // and can pass millis by less than one step.
        while (!done() && SystemClock.uptimeMillis() - start < millis) {
            Thread.sleep(10)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        return SystemClock.uptimeMillis() - start
    }

    /**
     * Gives up after 120 s of looper time and fails with "timed out".
     */
    private fun await(done: () -> Boolean) = advance(120_000, done).also { assertTrue("timed out", done()) }

    private fun awaitCode(previous: String = ""): String {
        // With the default empty previous, any non-empty code shown together with its QR ends the
        // wait.
        await { visible(R.id.pairing_qr) && text(R.id.pairing_code) != previous }
        return text(R.id.pairing_code)
    }

    private fun pair(code: String, name: String): SignageServer.Device {
        // approve returns null when no pending request has that code, so !! fails the test here.
        val device = server.approve(code, name)!!
        await { text(R.id.paired_device) == activity.getString(R.string.paired_device_name, name) }
        return device
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * isShown is false when this view or any of its ancestors is not visible.
     */
    private fun visible(id: Int) = activity.findViewById<View>(id).isShown

    private fun statusColor() = activity.findViewById<TextView>(R.id.paired_status).currentTextColor

    private fun heartbeats() = server.requests.count { it.first.endsWith("/heartbeat") }

    private fun polls() = server.requests.count { it.first.endsWith("/poll") }

    private fun decodeQr(): String {
        val bitmap = (activity.findViewById<ImageView>(R.id.pairing_qr).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // Reads the pixels back as luminance and decodes them with zxing, so the check covers that
        // the image actually scans.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }
}

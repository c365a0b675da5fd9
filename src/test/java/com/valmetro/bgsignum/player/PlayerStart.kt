package com.valmetro.bgsignum.player

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The player's start here, where Robolectric is the Android host: it creates the real MainActivity
 * with its layout, turns the main looper in real time and prints the screen each time it changes,
 * for bgsignum.runSeconds (600 unless set). The normal test run does not pick this class up.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerStart {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        // This checks only the view's own flag; isShown would also need its parents to be visible.
        fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        // The end is wall-clock milliseconds; the default 600 s gives 600,000.
        val end = System.currentTimeMillis() + (System.getProperty("bgsignum.runSeconds") ?: "600").toLong() * 1000
        var tick = System.currentTimeMillis()
        var last = ""
        while (tick < end) {
            Thread.sleep(50)
            val now = System.currentTimeMillis()
            // The looper moves by the wall time that really passed, so the activity's timers run
            // in real time.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(now - tick))
            tick = now
            val screen = if (shown(R.id.pairing_view)) {
                "pairing: code '${text(R.id.pairing_code)}', QR ${if (shown(R.id.pairing_qr)) "shown" else "hidden"}, " +
                    "status '${text(R.id.pairing_status)}'"
            } else {
                "paired: '${text(R.id.paired_device)}', status '${text(R.id.paired_status)}'"
            }
            // Only a changed screen is printed, so repeated ticks stay quiet.
            if (screen != last) println(screen)
            last = screen
        }
    }
}

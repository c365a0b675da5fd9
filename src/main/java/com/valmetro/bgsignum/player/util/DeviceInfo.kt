package com.valmetro.bgsignum.player.util

import android.os.Build
import android.os.StatFs
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface

/** Cihaz bilgileri: eşleştirme isteği ve heartbeat için. */
object DeviceInfo {

    fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    fun deviceModel(): String = Build.MODEL

    /** This device's first non-loopback IPv4 address, or null when it has none. */
    fun localIp(): String? =
        NetworkInterface.getNetworkInterfaces()?.asSequence()
            ?.flatMap { it.inetAddresses.asSequence() }
            ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress

    /**
     * Whole MiB, rounded down: 1,572,864 bytes give 1.
     */
    fun diskTotalMb(dir: File): Long = StatFs(dir.path).totalBytes / BYTES_PER_MB

    /**
     * Counts the bytes open to apps, which leaves out blocks the file system reserves.
     */
    fun diskFreeMb(dir: File): Long = StatFs(dir.path).availableBytes / BYTES_PER_MB

    private const val BYTES_PER_MB = 1024L * 1024L
}

/*
 * Carries one pairing poll reply, where the device ID, token and interval may be null.
 */
package com.valmetro.bgsignum.player.net

data class PairingPollResult(
    val status: String,
    val deviceId: String?,
    val deviceToken: String?,
    val deviceTokenIssued: Boolean,
    val heartbeatIntervalSeconds: Int?,
)

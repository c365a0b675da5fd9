package com.valmetro.bgsignum.player.net

/** Heartbeat yanıtındaki isteğe bağlı alanlar. */
data class HeartbeatResult(val deviceName: String?, val heartbeatIntervalSeconds: Int?)

package com.valmetro.bgsignum.player.net

/** Eşleştirme isteği sonucu. */
data class PairingRequest(
    val id: String,
    val pairingCode: String,
    val pollSecret: String,
    val pollIntervalSeconds: Int,
)

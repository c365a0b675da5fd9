package com.valmetro.bgsignum.player.net

import java.io.IOException

/** HTTP hata yanıtı (kimlik doğrulama, sunucu hatası vb.); ağ hatasından ayırt edilir. */
class ApiHttpException(val statusCode: Int) : IOException("HTTP $statusCode")

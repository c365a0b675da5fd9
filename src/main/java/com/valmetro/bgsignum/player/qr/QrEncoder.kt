/*
 * Draws content as a square ARGB QR Bitmap: each cell zxing sets in its sizePx-scaled matrix
 * becomes colorDark, and every other cell becomes colorLight.
 */
package com.valmetro.bgsignum.player.qr

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** QR kodunu iki renkli, kare bir Bitmap olarak çizer (zxing). */
object QrEncoder {

    fun encode(content: String, sizePx: Int, colorDark: Int, colorLight: Int): Bitmap {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx)
        val pixels = IntArray(sizePx * sizePx) {
            // Pixels are row-major, so with sizePx 200, index 201 is column 1, row 1.
            if (matrix[it % sizePx, it / sizePx]) colorDark else colorLight
        }
        return Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888)
    }
}

/*
 * Uses ZXing's QRCodeWriter, a new one per call; encode throws WriterException when the text
 * cannot be encoded.
 */
package app.qr

import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

object QrUtils {
    /** Encodes [text] as a 500 x 500 QR code. */
    fun encode(text: String): BitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 500, 500)
}

package com.dorletix.app

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.Locale

/**
 * QRIS (EMVCo MPM).
 *
 * App ini membuat QRIS DINAMIS: mengambil payload QRIS statis milik penjual
 * lalu menyisipkan jumlah pembayaran + CRC16-nya, sesuai standar EMVCo.
 * Hasilnya dibuat menjadi bitmap QR.
 */
object Qris {

    /** Payload QRIS statis contoh. */
    const val DEFAULT_OWNER_QRIS_PAYLOAD =
        "00020101021126570011ID.DANA.WWW01189360091500000000000209000000000" + "0303UMI51440014ID.CO.QRIS.WWW0215ID00000000000000303UMI5204899953033605802ID5909Toko Demo6011Kota Contoh610512345"

    private fun tlv(tag: String, value: String): String {
        val len = value.length.toString().padStart(2, '0')
        return tag + len + value
    }

    private fun crc16CcittHex(data: String): String {
        var crc = 0xFFFF
        for (b in data.toByteArray(Charsets.UTF_8)) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
                crc = crc and 0xFFFF
            }
        }
        return crc.toString(16).uppercase(Locale.ROOT).padStart(4, '0')
    }

    /** Ubah QRIS statis → QRIS dinamis dengan nominal [amount]. */
    fun buildDynamicPayload(staticPayload: String, amount: Int): String {
        return try {
            var payload = staticPayload.trim()
            // Buang field CRC lama di akhir (…6304XXXX).
            val crcTag = "6304"
            if (payload.length > 8 && payload.substring(payload.length - 8, payload.length - 4) == crcTag) {
                payload = payload.substring(0, payload.length - 8)
            }
            // Buang field tag 54 (Transaction Amount) lama jika ada, agar tidak dobel.
            payload = run {
                val sb = StringBuilder()
                var i = 0
                while (i + 4 <= payload.length) {
                    val tag = payload.substring(i, i + 2)
                    val len = payload.substring(i + 2, i + 4).toIntOrNull() ?: break
                    val end = i + 4 + len
                    if (end > payload.length) break
                    if (tag != "54") sb.append(payload.substring(i, end))
                    i = end
                }
                sb.toString()
            }

            val withAmount = payload + tlv("54", amount.toString()) + "6304"
            val crc = crc16CcittHex(withAmount)
            withAmount + crc
        } catch (e: Exception) {
            // Kalau parsing gagal, pakai payload asli (QR statis).
            staticPayload
        }
    }

    /** Buat bitmap QR dari teks payload QRIS. */
    fun qrBitmap(content: String, size: Int = 512): Bitmap? {
        return try {
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1
            )
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            bmp
        } catch (e: Exception) {
            null
        }
    }
}

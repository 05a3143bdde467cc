package com.dorletix.app

import android.net.Uri
import java.security.MessageDigest

/**
 * Kode aktivasi Premium (dibuat penjual, diperiksa pembeli)
 * dan tautan konfirmasi WhatsApp ke penjual.
 */
object Activation {

    // Nomor WhatsApp penjual (080000000000) dalam format internasional.
    private const val SELLER_WA = "6280000000000"

    /** Hash SHA-256 teks UTF-8, dalam heksadesimal. */
    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** Kode aktivasi 6 digit dari Order ID + kode unik 3 digit. */
    fun activationCode(orderId: String, uniqueCode: Int): String {
        val hash = sha256Hex("$orderId|$uniqueCode")
        val n = hash.substring(0, 8).toLong(16) % 1_000_000L
        return n.toString().padStart(6, '0')
    }

    /** True bila [code] sama persis dengan kode aktivasi pesanan itu. */
    fun isValidActivationCode(orderId: String, uniqueCode: Int, code: String): Boolean =
        code == activationCode(orderId, uniqueCode)

    /** Tautan wa.me berisi pesan konfirmasi pembayaran untuk penjual. */
    fun waConfirmUrl(orderId: String, packageName: String, total: String, uniqueCode: Int): String {
        val text = "Halo, saya sudah membayar pesanan dorleTix Premium.\n" +
            "Order ID: $orderId\nPaket: $packageName\nTotal: $total\nKode unik: $uniqueCode\n" +
            "Mohon verifikasi pembayaran saya dan kirim kode aktivasinya."
        return "https://wa.me/$SELLER_WA?text=" + Uri.encode(text)
    }
}

package com.dorletix.app

/** Paket langganan Premium. days = 0 berarti selamanya. */
data class PackageDef(
    val id: String,
    val name: String,
    val price: Int,
    val days: Int,
    val desc: String,
)

/** Satu akun yang disimpan di perangkat. */
data class Account(
    val id: String,
    val username: String,
    val displayName: String,
    val color: Int,
    val profileName: String,
)

/** Satu baris riwayat pesanan. */
data class PaymentRecord(
    val id: String,
    val orderId: String,
    val packageId: String,
    val packageName: String,
    val price: Int,
    val uniqueCode: Int,
    val total: Int,
    val dateMillis: Long,
    val status: String,
)

/** Pesanan yang belum selesai (menunggu pembayaran / verifikasi). */
data class PendingOrder(
    val orderId: String,
    val packageId: String,
    val uniqueCode: Int,
    val total: Int,
    val createdAt: Long,
    val status: String,
)

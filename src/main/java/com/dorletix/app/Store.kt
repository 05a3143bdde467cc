/*
 * Keeps the app's local state in one private SharedPreferences file. Accounts, payment history and
 * the single pending order are stored as JSON text under their own keys, while the Pro expiry,
 * owner QRIS payload, seller PIN value and reveal flag are plain values. Each read opens the
 * preferences and parses afresh, and each write replaces a whole key through apply(). Payment
 * changes go load, modify, save, so the history is always rewritten whole. Corrupt JSON reads back
 * as an empty list or null instead of throwing.
 */
package com.dorletix.app

import android.content.Context
import android.content.SharedPreferences
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Penyimpanan data lokal — daftar akun, status Pro,
 * riwayat pembayaran, pesanan tertunda, dan pengaturan.
 */
object Store {

    /**
     * All keys below live in this one file, so renaming a key string leaves data already saved
     * under the old name unread.
     */
    private const val PREFS = "dorletix_prefs"
    private const val KEY_ACCOUNTS = "accounts"
    private const val KEY_ACTIVE = "active_account"
    private const val KEY_PRO_UNTIL = "pro_until"
    private const val KEY_PAYMENTS = "payments"
    private const val KEY_PENDING = "pending_order"
    private const val KEY_OWNER_QRIS = "owner_qris"
    private const val KEY_SELLER_PIN = "seller_pin_hash"
    private const val KEY_SELLER_REVEALED = "seller_area_revealed"

    // Payload QRIS bawaan bila belum diganti
    private const val DEFAULT_OWNER_QRIS =
        "00020101021126570011ID.DANA.WWW011893600000000000000002090000000000303UMI51440014ID.CO.QRIS.WWW0215ID00000000000000303UMI5204899953033605802ID5912Example Shop6007Example6105000006304" +
            "0000"

    /** Batas akun untuk pengguna gratis. Premium = tidak terbatas. */
    const val FREE_ACCOUNT_LIMIT = 3

    // Status pembayaran
    const val STATUS_WAIT_PAYMENT = "Menunggu pembayaran"
    /**
     * These status strings are written verbatim into stored JSON, so changing their text leaves
     * older saved records holding the old value.
     */
    const val STATUS_WAIT_VERIFY = "Menunggu verifikasi"
    const val STATUS_ACTIVE = "Aktif"

    // Paket langganan
    val PACKAGES: List<PackageDef> = listOf(
        PackageDef("bulanan",
            "Bulanan", 15_000, 30,
            "Premium 30 hari • akun tanpa batas"),
        PackageDef("tiga_bulan",
            "3 Bulan", 39_000, 90,
            "Premium 90 hari • akun tanpa batas"),
        PackageDef("tahunan",
            "Tahunan", 119_000, 365,
            "Premium 365 hari • akun tanpa batas"),
        PackageDef("selamanya",
            "Selamanya", 199_000, 0,
            "Premium seumur hidup • akun tanpa batas"),
    )

    /**
     * Linear search over PACKAGES; returns null when no package has the given id.
     */
    fun packageById(id: String): PackageDef? = PACKAGES.firstOrNull { it.id == id }

    /**
     * Every accessor in this object goes through this one file name with MODE_PRIVATE.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- Akun ----

    fun loadAccounts(ctx: Context): MutableList<Account> {
        val out = mutableListOf<Account>()
        // With nothing stored yet, the result is an empty mutable list that callers can add to and
        // pass to saveAccounts.
        val raw = prefs(ctx).getString(KEY_ACCOUNTS, null) ?: return out
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // A missing displayName falls back to username, so entries saved without that
                // field still load; the other four fields are required.
                val o = arr.getJSONObject(i)
                out.add(
                    Account(
                        id = o.getString("id"),
                        username = o.getString("username"),
                        displayName = o.optString("displayName", o.getString("username")),
                        color = o.getInt("color"),
                        profileName = o.getString("profileName"),
                    )
                )
            }
        } catch (_: Exception) {
            // Any malformed element, missing required field or wrong type discards the whole list,
            // not just the bad entry.
            return mutableListOf()
        }
        return out
    }

    /**
     * Overwrites the entire stored list, so callers must pass every account, not only new ones.
     */
    fun saveAccounts(ctx: Context, accounts: List<Account>) {
        val arr = JSONArray()
        accounts.forEach {
            arr.put(JSONObject().apply {
                put("id", it.id)
                put("username", it.username)
                put("displayName", it.displayName)
                put("color", it.color)
                put("profileName", it.profileName)
            })
        }
        prefs(ctx).edit().putString(KEY_ACCOUNTS, arr.toString()).apply()
    }

    fun activeAccountId(ctx: Context): String? =
        prefs(ctx).getString(KEY_ACTIVE, null)

    /**
     * A null id clears the selection, which then reads back as null from activeAccountId.
     */
    fun setActiveAccountId(ctx: Context, id: String?) =
        prefs(ctx).edit().putString(KEY_ACTIVE, id).apply()

    fun activeAccount(ctx: Context): Account? {
        // Returns null both when no id is set and when the saved id matches no stored account.
        val id = activeAccountId(ctx) ?: return null
        return loadAccounts(ctx).firstOrNull { it.id == id }
    }

    // ---- status Pro ----

    /** Timestamp kedaluwarsa Pro. Long.MAX_VALUE = selamanya. 0/kosong = gratis. */
    fun proUntil(ctx: Context): Long = prefs(ctx).getLong(KEY_PRO_UNTIL, 0L)

    /** True bila masa aktif Pro belum habis. */
    fun isPro(ctx: Context): Boolean {
        // Long.MAX_VALUE is checked first as the lifetime marker; otherwise Pro holds only while
        // the expiry is in the future, and the default 0 always counts as expired.
        val u = proUntil(ctx)
        return when {
            u == Long.MAX_VALUE -> true
            u <= System.currentTimeMillis() -> false
            else -> true
        }
    }

    fun activatePro(ctx: Context, days: Int) {
        // days of 0 or less means lifetime, as with the 0-day selamanya package. Otherwise 30 days
        // adds 30 * 86,400,000 = 2,592,000,000 ms, which exceeds Int range, hence toLong before
        // multiplying. The new value replaces any remaining time rather than extending it.
        val until = if (days <= 0) Long.MAX_VALUE
        else System.currentTimeMillis() + days.toLong() * 24L * 60L * 60L * 1000L
        prefs(ctx).edit().putLong(KEY_PRO_UNTIL, until).apply()
    }

    // ---- riwayat pembayaran ----

    fun loadPayments(ctx: Context): MutableList<PaymentRecord> {
        val out = mutableListOf<PaymentRecord>()
        // With no history stored, an empty mutable list is returned.
        val raw = prefs(ctx).getString(KEY_PAYMENTS, null) ?: return out
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // orderId defaults to an empty string when absent; every other field is required,
                // and one failure drops the whole history.
                val o = arr.getJSONObject(i)
                out.add(
                    PaymentRecord(
                        id = o.getString("id"),
                        orderId = o.optString("orderId", ""),
                        packageId = o.getString("packageId"),
                        packageName = o.getString("packageName"),
                        price = o.getInt("price"),
                        uniqueCode = o.getInt("uniqueCode"),
                        total = o.getInt("total"),
                        dateMillis = o.getLong("dateMillis"),
                        status = o.getString("status"),
                    )
                )
            }
        } catch (_: Exception) {
            return mutableListOf()
        }
        // Whatever the stored order, callers always get newest first by dateMillis.
        out.sortByDescending { it.dateMillis } // terbaru di atas
        return out
    }

    private fun savePayments(ctx: Context, list: List<PaymentRecord>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().apply {
                put("id", it.id)
                put("orderId", it.orderId)
                put("packageId", it.packageId)
                put("packageName", it.packageName)
                put("price", it.price)
                put("uniqueCode", it.uniqueCode)
                put("total", it.total)
                put("dateMillis", it.dateMillis)
                put("status", it.status)
            })
        }
        prefs(ctx).edit().putString(KEY_PAYMENTS, arr.toString()).apply()
    }

    fun addPayment(ctx: Context, rec: PaymentRecord) {
        val list = loadPayments(ctx)
        // Index 0 only affects storage order, since loadPayments re-sorts by date on the next
        // read.
        list.add(0, rec)
        savePayments(ctx, list)
    }

    /** Perbarui status riwayat berdasarkan ID pesanan. */
    fun updatePaymentStatusByOrder(ctx: Context, orderId: String, status: String) {
        val list = loadPayments(ctx)
        var changed = false
        // Every record with a matching orderId is updated, not just the first; records loaded with
        // an empty orderId match only an empty argument.
        for (i in list.indices) {
            if (list[i].orderId == orderId) {
                list[i] = list[i].copy(status = status)
                changed = true
            }
        }
        // Skips the write when no record matched.
        if (changed) savePayments(ctx, list)
    }

    // ---- pesanan tertunda ----

    fun pendingOrder(ctx: Context): PendingOrder? {
        val raw = prefs(ctx).getString(KEY_PENDING, null) ?: return null
        return try {
            val o = JSONObject(raw)
            // A missing orderId is rebuilt from createdAt, e.g. createdAt 5123456 gives IO-123456
            // (remainder by 1,000,000). That default is built before optString runs, so createdAt
            // must exist even when orderId does. A missing status becomes STATUS_WAIT_PAYMENT.
            PendingOrder(
                orderId = o.optString("orderId", "IO-${o.getLong("createdAt") % 1_000_000L}"),
                packageId = o.getString("packageId"),
                uniqueCode = o.getInt("uniqueCode"),
                total = o.getInt("total"),
                createdAt = o.getLong("createdAt"),
                status = o.optString("status", STATUS_WAIT_PAYMENT),
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Only one pending order is kept; null removes the key, so pendingOrder then returns null.
     */
    fun savePendingOrder(ctx: Context, order: PendingOrder?) {
        val e = prefs(ctx).edit()
        if (order == null) {
            e.remove(KEY_PENDING)
        } else {
            e.putString(
                KEY_PENDING,
                JSONObject().apply {
                    put("orderId", order.orderId)
                    put("packageId", order.packageId)
                    put("uniqueCode", order.uniqueCode)
                    put("total", order.total)
                    put("createdAt", order.createdAt)
                    put("status", order.status)
                }.toString()
            )
        }
        e.apply()
    }

    // ---- QRIS pemilik (bawaan, bisa diganti) ----

    fun ownerQris(ctx: Context): String =
        prefs(ctx).getString(KEY_OWNER_QRIS, null)
            ?.takeIf { it.isNotBlank() }
            ?: DEFAULT_OWNER_QRIS

    /**
     * Stored trimmed; a blank payload is still written, but ownerQris treats it as unset and
     * returns the default.
     */
    fun setOwnerQris(ctx: Context, payload: String) {
        prefs(ctx).edit().putString(KEY_OWNER_QRIS, payload.trim()).apply()
    }

    /**
     * Removing the key makes ownerQris fall back to the default payload.
     */
    fun resetOwnerQris(ctx: Context) {
        prefs(ctx).edit().remove(KEY_OWNER_QRIS).apply()
    }

    // ---- area penjual (tersembunyi) ----

    fun hasSellerPin(ctx: Context): Boolean =
        prefs(ctx).getString(KEY_SELLER_PIN, null) != null

    fun setSellerPin(ctx: Context, pin: String) {
        // Only the Activation.sha256Hex result of the PIN is stored; checkSellerPin applies the
        // same call to the entered PIN and compares the strings.
        prefs(ctx).edit().putString(KEY_SELLER_PIN, Activation.sha256Hex(pin)).apply()
    }

    fun checkSellerPin(ctx: Context, pin: String): Boolean {
        // With no PIN set this returns false, so no input passes before setSellerPin.
        val hash = prefs(ctx).getString(KEY_SELLER_PIN, null) ?: return false
        return hash == Activation.sha256Hex(pin)
    }

    fun clearSellerPin(ctx: Context) {
        prefs(ctx).edit().remove(KEY_SELLER_PIN).apply()
    }

    /** Apakah area penjual sudah dibuka. */
    fun isSellerAreaRevealed(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_SELLER_REVEALED, false)

    /**
     * The flag stays set until this is called with false.
     */
    fun setSellerAreaRevealed(ctx: Context, revealed: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_SELLER_REVEALED, revealed).apply()
    }

    // ---- utilitas ----

    /** Format angka jadi Rupiah, contoh: 15000 -> "Rp15.000". */
    fun rupiah(amount: Int): String =
        "Rp" + NumberFormat.getNumberInstance(Locale("in", "ID")).format(amount)
}

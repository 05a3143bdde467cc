/*
 * Shows the premium screen with the current plan status, the packages from Store.PACKAGES, the
 * pending order with its QRIS code, and the payment history, all read back from Store on each
 * refresh. Tapping a package creates a pending order and a matching history record, both waiting
 * for payment. "Paid" moves both to waiting-for-verification and opens the code dialog. An
 * accepted code activates Pro for the package's days, marks the record active and clears the
 * pending order. Every change is written to Store first and refreshAll then redraws from storage,
 * so the views hold no state of their own.
 */
package com.dorletix.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.random.Random

/**
 * Halaman status Premium + daftar paket + riwayat pesanan + QRIS.
 *
 * Alur: pilih paket = pesanan dibuat, bayar = scan QRIS, konfirmasi ke
 * WhatsApp penjual, dan pantau riwayat pesanan
 * (Menunggu pembayaran / Menunggu verifikasi / Aktif). Kode aktivasi
 * 6 digit dari penjual = fitur Premium terbuka.
 */
class PremiumActivity : Activity() {

    /**
     * View references are filled once in onCreate and read with safe calls, so a render skips any
     * view whose id is missing from the layout instead of crashing.
     */
    private var packagesContainer: LinearLayout? = null
    private var historyContainer: LinearLayout? = null
    private var historyEmptyView: TextView? = null
    private var proStatusView: TextView? = null

    // Kartu pembayaran QRIS.
    private var paymentCard: LinearLayout? = null
    private var qrView: ImageView? = null
    private var payAmountView: TextView? = null
    private var payCodeView: TextView? = null
    private var payOrderIdView: TextView? = null
    private var payStatusView: TextView? = null
    private var btnPaid: Button? = null
    private var btnEnterCode: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        // Any exception from the edge-to-edge setup is swallowed, so the screen still opens
        // without it.
        try { EdgeToEdge.apply(this) } catch (e: Exception) {}

        packagesContainer = findViewById(R.id.packages_container)
        historyContainer = findViewById(R.id.history_container)
        historyEmptyView = findViewById(R.id.history_empty_view)
        proStatusView = findViewById(R.id.pro_status_view)

        paymentCard = findViewById(R.id.payment_card)
        qrView = findViewById(R.id.qr_view)
        payAmountView = findViewById(R.id.pay_amount_view)
        payCodeView = findViewById(R.id.pay_code_view)
        payOrderIdView = findViewById(R.id.pay_order_id_view)
        payStatusView = findViewById(R.id.pay_status_view)
        btnPaid = findViewById(R.id.btn_paid)
        btnEnterCode = findViewById(R.id.btn_enter_code)

        findViewById<Button>(R.id.btn_wa).setOnClickListener { openWaConfirm() }
        btnPaid?.setOnClickListener { onPaidClicked() }
        btnEnterCode?.setOnClickListener { promptActivationCode() }
        findViewById<Button>(R.id.btn_cancel_order).setOnClickListener {
            // Cancelling only drops the pending order; the history record created for it keeps
            // whatever status it had.
            Store.savePendingOrder(this, null)
            refreshAll()
            Toast.makeText(this, "Pesanan dibatalkan.", Toast.LENGTH_SHORT).show()
        }

        refreshAll()
    }

    /**
     * Re-rendering on every resume makes the account count and order state match what Store holds
     * whenever the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        refreshAll()
    }

    /**
     * Each render reads Store on its own, so together they rebuild the whole screen from stored
     * state.
     */
    private fun refreshAll() {
        renderProStatus()
        renderPackages()
        renderPendingOrder()
        renderHistory()
    }

    private fun renderProStatus() {
        val nAccounts = Store.loadAccounts(this).size
        val status = if (Store.isPro(this)) {
            val until = Store.proUntil(this)
            // A proUntil of Long.MAX_VALUE is shown as a lifetime plan; any other value is
            // formatted as an Indonesian-locale date.
            if (until == Long.MAX_VALUE) {
                "★ Premium AKTIF — Selamanya."
            } else {
                val df = SimpleDateFormat("dd MMM yyyy", Locale("in", "ID"))
                "★ Premium AKTIF sampai ${df.format(Date(until))}."
            }
        } else {
            "Mode Gratis — maks ${Store.FREE_ACCOUNT_LIMIT} akun. Terpakai $nAccounts/${Store.FREE_ACCOUNT_LIMIT} akun."
        }
        proStatusView?.text = status
    }

    private fun renderPackages() {
        val container = packagesContainer ?: return
        // Rows are rebuilt on every refresh, and clearing first keeps them from piling up.
        container.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (pkg in Store.PACKAGES) {
            // Inflating with the container as parent but not attached gives the row
            // LinearLayout.LayoutParams, which the cast below relies on.
            val row = inflater.inflate(R.layout.item_package, container, false)
            row.findViewById<TextView>(R.id.pkg_name).text = pkg.name
            row.findViewById<TextView>(R.id.pkg_desc).text = pkg.desc
            row.findViewById<TextView>(R.id.pkg_price).text = Store.rupiah(pkg.price)
            (row.layoutParams as LinearLayout.LayoutParams).apply {
                // The margin is in raw pixels, not dp.
                bottomMargin = 12
            }.also { row.layoutParams = it }
            row.setOnClickListener { createOrder(pkg) }
            container.addView(row)
        }
    }

    /** Buat pesanan + catat di riwayat. */
    private fun createOrder(pkg: PackageDef) {
        // nextInt excludes its upper bound, so the unique code falls in 100..999 and the order
        // number in 100000..999999. For example, a price of 50000 with code 437 gives a total of
        // 50437.
        val uniqueCode = Random.nextInt(100, 1000)
        val orderId = "IO-" + Random.nextInt(100000, 1000000)
        val order = PendingOrder(
            orderId = orderId,
            packageId = pkg.id,
            uniqueCode = uniqueCode,
            total = pkg.price + uniqueCode,
            createdAt = System.currentTimeMillis(),
            status = Store.STATUS_WAIT_PAYMENT
        )
        // Saving replaces any earlier pending order, so only one order is open at a time, while
        // each creation still appends its own history record.
        Store.savePendingOrder(this, order)
        Store.addPayment(
            this,
            PaymentRecord(
                id = UUID.randomUUID().toString(),
                orderId = orderId,
                packageId = pkg.id,
                packageName = pkg.name,
                price = pkg.price,
                uniqueCode = uniqueCode,
                total = order.total,
                dateMillis = System.currentTimeMillis(),
                status = Store.STATUS_WAIT_PAYMENT
            )
        )
        renderPendingOrder()
        renderHistory()
        Toast.makeText(
            this,
            "Pesanan $orderId dibuat. Bayar tepat ${Store.rupiah(order.total)} (kode unik $uniqueCode).",
            Toast.LENGTH_LONG
        ).show()
    }

    private fun renderPendingOrder() {
        val order = Store.pendingOrder(this)
        val pkg = order?.let { Store.packageById(it.packageId) }
        // The card is hidden both when no order is stored and when the order's packageId no longer
        // matches a package.
        if (order == null || pkg == null) {
            paymentCard?.visibility = View.GONE
            return
        }
        paymentCard?.visibility = View.VISIBLE
        payAmountView?.text = "${Store.rupiah(order.total)}  •  ${pkg.name}"
        payCodeView?.text = "Kode unik: ${order.uniqueCode}"
        payOrderIdView?.text = "Order ID: ${order.orderId}"
        payStatusView?.text = "Status: ${order.status}"
        // Orange marks waiting-for-verification; every other status is shown in red.
        payStatusView?.setTextColor(
            if (order.status == Store.STATUS_WAIT_VERIFY) Color.parseColor("#F77737") else Color.parseColor("#D93025")
        )

        // Sembunyikan tombol sesuai status: kalau sudah verifikasi, tinggal input kode; kalau belum, minta bayar dulu.
        btnPaid?.visibility = if (order.status == Store.STATUS_WAIT_VERIFY) View.GONE else View.VISIBLE
        // The two buttons are always opposite: before verification the user is asked to pay, and
        // after it only code entry remains.
        btnEnterCode?.visibility = if (order.status == Store.STATUS_WAIT_VERIFY) View.VISIBLE else View.GONE

        // The QR is regenerated on each render. buildDynamicPayload strips a trailing CRC field
        // and any amount tag 54 from the owner's static payload, appends the order total as tag
        // 54, and recomputes the CRC16. If parsing throws, it falls back to the static payload.
        val payload = Qris.buildDynamicPayload(Store.ownerQris(this), order.total)
        val bmp = Qris.qrBitmap(payload, 512)
        // qrBitmap returns null when encoding fails; the image is then cleared rather than left
        // showing an earlier amount.
        if (bmp != null) qrView?.setImageBitmap(bmp) else qrView?.setImageDrawable(null)
    }

    private fun openWaConfirm() {
        // Returning the Toast's show() compiles because this function returns Unit, so the early
        // exit both shows the message and stops.
        val order = Store.pendingOrder(this) ?: return Toast.makeText(this, "Tidak ada pesanan aktif.", Toast.LENGTH_SHORT).show()
        val pkg = Store.packageById(order.packageId) ?: return Toast.makeText(this, "Tidak ada pesanan aktif.", Toast.LENGTH_SHORT).show()
        val url = Activation.waConfirmUrl(order.orderId, pkg.name, Store.rupiah(order.total), order.uniqueCode)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // resolveActivity returns null when no app handles the link, and starting the intent would
        // then throw ActivityNotFoundException, so the fallback toast is shown instead.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(this, "WhatsApp tidak ditemukan. Hubungi 080000000000 secara manual.", Toast.LENGTH_LONG).show()
        }
    }

    /** Setelah bayar via QRIS: ubah status jadi "Menunggu verifikasi", lalu minta kode aktivasi. */
    private fun onPaidClicked() {
        val order = Store.pendingOrder(this) ?: return Toast.makeText(this, "Tidak ada pesanan aktif.", Toast.LENGTH_SHORT).show()
        Store.packageById(order.packageId) ?: return Toast.makeText(this, "Tidak ada pesanan aktif.", Toast.LENGTH_SHORT).show()
        // Only an order still waiting for payment is advanced; one already waiting for
        // verification skips the update and goes straight to the code dialog.
        if (order.status == Store.STATUS_WAIT_PAYMENT) {
            // The pending order and its history record are updated together, so the card and the
            // history list show the same status.
            Store.savePendingOrder(this, order.copy(status = Store.STATUS_WAIT_VERIFY))
            Store.updatePaymentStatusByOrder(this, order.orderId, Store.STATUS_WAIT_VERIFY)
            refreshAll()
            Toast.makeText(
                this,
                "Pesanan ${order.orderId} kini Menunggu verifikasi. Pastikan kamu sudah konfirmasi ke WhatsApp penjual dan menerima kode aktivasi.",
                Toast.LENGTH_LONG
            ).show()
        }
        promptActivationCode()
    }

    private fun promptActivationCode() {
        // The dialog and its button both use the order read here, so the typed code is checked
        // against the order as it was when the dialog opened.
        val order = Store.pendingOrder(this) ?: return Toast.makeText(this, "Tidak ada pesanan aktif.", Toast.LENGTH_SHORT).show()
        val pkg = Store.packageById(order.packageId) ?: return Toast.makeText(this, "Tidak ada pesanan aktif.", Toast.LENGTH_SHORT).show()
        val input = EditText(this).apply {
            hint = "contoh: 482913"
            // Number-only input limits the keyboard to digits; the text is still trimmed and
            // passed on as a string, so leading zeros are kept.
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        AlertDialog.Builder(this)
            .setTitle("Masukkan Kode Aktivasi")
            .setMessage("Masukkan kode aktivasi 6 digit yang dikirim penjual lewat WhatsApp untuk pesanan ${order.orderId} (${pkg.name}, total ${Store.rupiah(order.total)}).\n\nBelum dapat kodenya? Konfirmasi dulu pembayaranmu ke WhatsApp 080000000000 beserta bukti pembayaran.")
            .setView(input)
            .setPositiveButton("Aktifkan Premium") { _, _ ->
                val code = input.text.toString().trim()
                // The check receives the order id and unique code together with the typed text,
                // and only a true result activates Premium.
                if (Activation.isValidActivationCode(order.orderId, order.uniqueCode, code)) {
                    // Activating, marking the record active and clearing the pending order all
                    // happen before refreshAll, so the redraw shows Pro active, the record as
                    // active and the payment card hidden.
                    Store.activatePro(this, pkg.days)
                    Store.updatePaymentStatusByOrder(this, order.orderId, Store.STATUS_ACTIVE)
                    Store.savePendingOrder(this, null)
                    refreshAll()
                    Toast.makeText(this, "Kode aktivasi benar! Premium ${pkg.name} aktif.", Toast.LENGTH_LONG).show()
                } else {
                    // A wrong code leaves the order and its status untouched, so the user can
                    // reopen the dialog from the enter-code button.
                    Toast.makeText(this, "Kode aktivasi salah. Periksa lagi 6 digit kode dari penjual.", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("Nanti", null)
            .show()
    }

    private fun renderHistory() {
        val container = historyContainer ?: return
        container.removeAllViews()
        // Records appear in the order loadPayments returns them; an empty list shows the
        // empty-state text instead.
        val payments = Store.loadPayments(this)
        historyEmptyView?.visibility = if (payments.isEmpty()) View.VISIBLE else View.GONE
        val inflater = LayoutInflater.from(this)
        // One formatter is built per render and reused for every row.
        val df = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale("in", "ID"))
        for (rec in payments) {
            val row = inflater.inflate(R.layout.item_payment, container, false)
            row.findViewById<TextView>(R.id.pay_title).text =
                "Premium ${rec.packageName} — ${Store.rupiah(rec.total)}"
            // Records with an empty orderId are shown without the order prefix.
            val orderPart = if (rec.orderId.isNotEmpty()) "Order ${rec.orderId} • " else ""
            row.findViewById<TextView>(R.id.pay_detail).text =
                orderPart +
                "Harga ${Store.rupiah(rec.price)} + kode unik ${rec.uniqueCode} • ${df.format(Date(rec.dateMillis))}"
            row.findViewById<TextView>(R.id.pay_status).apply {
                text = rec.status
                setTextColor(
                    when (rec.status) {
                        Store.STATUS_ACTIVE -> Color.parseColor("#1E9E50")
                        Store.STATUS_WAIT_VERIFY -> Color.parseColor("#F77737")
                        else -> Color.parseColor("#D93025")
                    }
                )
            }
            (row.layoutParams as LinearLayout.LayoutParams).apply {
                bottomMargin = 10
            }.also { row.layoutParams = it }
            container.addView(row)
        }
    }
}

/*
 * Builds the settings screen, where a seller area stays hidden until taps on the version label
 * reveal it, and a PIN gate then unlocks a panel for the owner QRIS string and for activation
 * codes. The revealed flag, the PIN and the QRIS string live in Store, while sellerUnlocked lives
 * only in this instance, so the panel locks again whenever the activity is recreated. Each click
 * handler updates Store or the fields, then calls refreshSellerArea or refreshSellerUi to redraw
 * from that state. Activation codes come from Activation for an uppercased order ID and a
 * three-digit number, and the last result is kept for copying and sharing.
 */
package com.dorletix.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Pengaturan + Mode Penjual tersembunyi.
 *
 * Mode penjual tersembunyi: ketuk versi aplikasi beberapa kali (cepat). Lalu buat PIN
 * penjual dan unlock. Panel penjual berisi:
 *  - Atur QRIS Pemilik (dipakai sebagai QR pembeli).
 *  - Buat Kode Aktivasi dari Order ID + 3 digit kode unik.
 */
class SettingsActivity : Activity() {

    private var versionView: TextView? = null
    private var sellerArea: LinearLayout? = null
    private var sellerPinInput: EditText? = null
    private var btnSellerAction: Button? = null
    private var btnSellerReset: Button? = null
    private var sellerPanel: LinearLayout? = null
    private var sellerOrderInput: EditText? = null
    private var sellerCodeInput: EditText? = null
    private var activationResultView: TextView? = null
    private var btnCopyActivation: Button? = null
    private var btnShareActivation: Button? = null
    private var ownerQrisInput: EditText? = null
    /**
     * Both are set together by makeActivationCode, so copy and share send the code that was
     * generated and its order, even if the inputs were edited afterwards.
     */
    private var lastActivationCode: String? = null
    private var lastActivationOrderId: String? = null
    /**
     * Becomes true only after a PIN is created or matched, and false again after a PIN reset; it
     * is never saved.
     */
    private var sellerUnlocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Errors from the edge-to-edge setup are swallowed so the screen still opens.
        try { EdgeToEdge.apply(this) } catch (e: Exception) {}

        sellerArea = findViewById(R.id.seller_area)
        versionView = findViewById(R.id.version_view)
        versionView?.setOnClickListener { onVersionTapped() }
        findViewById<Button>(R.id.btn_hide_seller).setOnClickListener {
            Store.setSellerAreaRevealed(this, false)
            refreshSellerArea()
            Toast.makeText(this, "Mode Penjual disembunyikan.", Toast.LENGTH_SHORT).show()
        }
        // ownerQrisInput is not looked up yet, so the refreshQrisField call inside does nothing
        // here; the field is filled by the refreshQrisField call further down.
        refreshSellerArea()

        sellerPinInput = findViewById(R.id.seller_pin_input)
        btnSellerAction = findViewById(R.id.btn_seller_action)
        btnSellerReset = findViewById(R.id.btn_seller_reset)
        sellerPanel = findViewById(R.id.seller_panel)
        sellerOrderInput = findViewById(R.id.seller_order_input)
        sellerCodeInput = findViewById(R.id.seller_code_input)
        activationResultView = findViewById(R.id.activation_result_view)
        btnCopyActivation = findViewById(R.id.btn_copy_activation)
        btnShareActivation = findViewById(R.id.btn_share_activation)

        btnSellerAction?.setOnClickListener { onSellerActionClicked() }
        btnSellerReset?.setOnClickListener { confirmResetSellerPin() }
        findViewById<Button>(R.id.btn_make_activation).setOnClickListener { makeActivationCode() }
        btnCopyActivation?.setOnClickListener { copyActivationCode() }
        btnShareActivation?.setOnClickListener { shareActivationCode() }

        ownerQrisInput = findViewById(R.id.owner_qris_input)
        refreshQrisField()
        findViewById<Button>(R.id.btn_save_qris).setOnClickListener { saveOwnerQris() }
        findViewById<Button>(R.id.btn_reset_qris).setOnClickListener { resetOwnerQris() }

        // This must run after all the seller views are bound, because it only changes views that
        // have already been looked up.
        refreshSellerUi()
    }

    private fun refreshQrisField() {
        ownerQrisInput?.setText(Store.ownerQris(this))
    }

    private fun saveOwnerQris() {
        val v = ownerQrisInput?.text.toString().trim()
        if (v.isEmpty()) {
            Toast.makeText(this, "String QRIS tidak boleh kosong.", Toast.LENGTH_SHORT).show(); return
        }
        // Only the prefix is checked here; any string that starts with 00020101 is stored as
        // typed, after trimming.
        if (!v.startsWith("00020101")) {
            Toast.makeText(this, "String QRIS terlihat tidak valid (harus diawali 00020101). Periksa lagi tempelanmu.", Toast.LENGTH_LONG).show()
            return
        }
        Store.setOwnerQris(this, v)
        Toast.makeText(this, "QRIS Pemilik disimpan. Kode QR pembeli kini memakai QRIS ini.", Toast.LENGTH_LONG).show()
    }

    private fun resetOwnerQris() {
        // Store supplies the default value; the field is reloaded so it shows that default instead
        // of the text that was removed.
        Store.resetOwnerQris(this)
        refreshQrisField()
        Toast.makeText(this, "QRIS dikembalikan ke bawaan (Toko Contoh).", Toast.LENGTH_SHORT).show()
    }

    // ---- Mode penjual tersembunyi ----

    private fun onVersionTapped() {
        // TapReveal gets the tap time in milliseconds and returns true once the taps count as a
        // reveal; the revealed flag is saved in Store, so it holds across launches until it is
        // hidden again.
        val revealed = TapReveal.registerTap(System.currentTimeMillis())
        if (revealed) {
            Store.setSellerAreaRevealed(this, true)
            refreshSellerArea()
            Toast.makeText(this, "Mode Penjual dibuka.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun refreshSellerArea() {
        // GONE collapses the area's space in the layout; the QRIS field is reloaded whenever the
        // area is shown, so it matches the stored value.
        sellerArea?.visibility = if (Store.isSellerAreaRevealed(this)) View.VISIBLE else View.GONE
        if (Store.isSellerAreaRevealed(this)) refreshQrisField()
    }

    /**
     * There are three states: no PIN yet, PIN set but locked, and unlocked. Only the unlocked
     * branch hides the PIN input and the action button, and no branch shows them again, which is
     * why the reset dialog restores their visibility itself.
     */
    private fun refreshSellerUi() {
        if (!Store.hasSellerPin(this)) {
            sellerPinInput?.hint = "Buat PIN penjual (4-6 digit angka)"
            sellerPinInput?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            btnSellerAction?.text = "Atur PIN Penjual"
            btnSellerReset?.visibility = View.GONE
            sellerPanel?.visibility = View.GONE
        } else if (!sellerUnlocked) {
            sellerPinInput?.hint = "Masukkan PIN penjual"
            sellerPinInput?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            btnSellerAction?.text = "Buka Mode Penjual"
            btnSellerReset?.visibility = View.VISIBLE
            sellerPanel?.visibility = View.GONE
        } else {
            sellerPinInput?.visibility = View.GONE
            btnSellerAction?.visibility = View.GONE
            btnSellerReset?.visibility = View.VISIBLE
            sellerPanel?.visibility = View.VISIBLE
        }
    }

    private fun onSellerActionClicked() {
        val pin = sellerPinInput?.text.toString().trim()
        if (!Store.hasSellerPin(this)) {
            // For example, "1234" and "123456" pass, while "123", "1234567" and "12a4" are
            // rejected.
            if (pin.length !in 4..6 || pin.any { !it.isDigit() }) {
                Toast.makeText(this, "PIN harus 4-6 digit angka.", Toast.LENGTH_SHORT).show(); return
            }
            // Creating a PIN unlocks the panel at once, without asking for the PIN again.
            Store.setSellerPin(this, pin)
            sellerUnlocked = true
            sellerPinInput?.setText("")
            refreshSellerUi()
            Toast.makeText(this, "PIN penjual disimpan. Mode Penjual dibuka.", Toast.LENGTH_LONG).show()
        } else {
            // A wrong PIN only shows a toast; nothing here limits the number of attempts.
            if (Store.checkSellerPin(this, pin)) {
                sellerUnlocked = true
                sellerPinInput?.setText("")
                refreshSellerUi()
                Toast.makeText(this, "Mode Penjual dibuka.", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "PIN salah.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun confirmResetSellerPin() {
        AlertDialog.Builder(this)
            .setTitle("Reset PIN Penjual?")
            .setMessage("PIN penjual akan dihapus. Kamu harus membuat PIN baru untuk membuka Mode Penjual lagi.")
            .setPositiveButton("Reset") { _, _ ->
                Store.clearSellerPin(this)
                sellerUnlocked = false
                // These views stay hidden after an unlock and refreshSellerUi never shows them
                // again, so they are made visible here before redrawing.
                sellerPinInput?.visibility = View.VISIBLE
                btnSellerAction?.visibility = View.VISIBLE
                refreshSellerUi()
                Toast.makeText(this, "PIN penjual direset.", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    private fun makeActivationCode() {
        // Uppercasing means "io-482913" and "IO-482913" give Activation the same order ID.
        val orderId = sellerOrderInput?.text.toString().trim().uppercase()
        val unique = sellerCodeInput?.text.toString().trim().toIntOrNull()
        if (orderId.isEmpty()) {
            Toast.makeText(this, "Isi Order ID pembeli (contoh: IO-482913).", Toast.LENGTH_SHORT).show(); return
        }
        // toIntOrNull drops leading zeros, so "042" becomes 42 and is rejected, "0999" becomes 999
        // and passes, and "1000" is out of range.
        if (unique == null || unique !in 100..999) {
            Toast.makeText(this, "Kode unik harus 3 digit angka.", Toast.LENGTH_SHORT).show(); return
        }
        val code = Activation.activationCode(orderId, unique)
        lastActivationCode = code
        lastActivationOrderId = orderId
        activationResultView?.text = "Kode aktivasi untuk $orderId:\n$code"
        // The result view and both buttons appear after the first successful generation and stay
        // visible from then on.
        activationResultView?.visibility = View.VISIBLE
        btnCopyActivation?.visibility = View.VISIBLE
        btnShareActivation?.visibility = View.VISIBLE
        Toast.makeText(this, "Kode dibuat. Pastikan dana sudah masuk di mutasi sebelum mengirim kode ini.", Toast.LENGTH_LONG).show()
    }

    private fun copyActivationCode() {
        // If no code has been generated yet, this returns without doing anything.
        val code = lastActivationCode ?: return
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Kode Aktivasi dorleTix", code))
        Toast.makeText(this, "Kode aktivasi disalin.", Toast.LENGTH_SHORT).show()
    }

    private fun shareActivationCode() {
        val code = lastActivationCode ?: return
        val orderId = lastActivationOrderId ?: ""
        val text = "Kode aktivasi dorleTix Premium untuk order $orderId: $code\n\nMasukkan kode ini di aplikasi dorleTix (menu Premium -> Saya Sudah Bayar -> Masukkan Kode Aktivasi)."
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser lists every app that accepts text/plain; its title is just the label shown
        // to the user.
        startActivity(Intent.createChooser(intent, "Kirim kode via WhatsApp"))
    }
}

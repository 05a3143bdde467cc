/*
 * Lists the saved accounts as tappable rows, marks the active one, and adds accounts through a
 * two-field dialog; the Premium and Settings buttons only start those screens. Each render reads
 * the accounts and the active id fresh from Store. Each change is saved to Store before the rows
 * are rebuilt from scratch, so the views hold no state of their own.
 */
package com.dorletix.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.UUID

/**
 * Halaman utama: daftar akun (pilih akun aktif, tambah akun)
 * dan jalan ke Premium serta Pengaturan.
 */
class MainActivity : Activity() {

    // Warna akun, dipakai bergiliran.
    private val palette = listOf("#D93025", "#1A73E8", "#1E9E50", "#F77737", "#8E24AA")

    private var accountsContainer: LinearLayout? = null
    private var accountsEmptyView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Any exception from the inset setup is swallowed, so the screen still opens, only without
        // padding for the system bars.
        try { EdgeToEdge.apply(this) } catch (e: Exception) {}

        accountsContainer = findViewById(R.id.accounts_container)
        accountsEmptyView = findViewById(R.id.accounts_empty_view)
        findViewById<Button>(R.id.btn_add_account).setOnClickListener { onAddAccountClicked() }
        findViewById<Button>(R.id.btn_premium).setOnClickListener {
            startActivity(Intent(this, PremiumActivity::class.java))
        }
        findViewById<Button>(R.id.btn_settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    /**
     * The list is redrawn each time the screen comes back to the front, so it shows what Store
     * holds then, for example after returning from Premium.
     */
    override fun onResume() {
        super.onResume()
        renderAccounts()
    }

    private fun renderAccounts() {
        val container = accountsContainer ?: return
        // Old rows are dropped first; without this, every redraw would append a second copy of the
        // list.
        container.removeAllViews()
        val accounts = Store.loadAccounts(this)
        val activeId = Store.activeAccountId(this)
        accountsEmptyView?.visibility = if (accounts.isEmpty()) View.VISIBLE else View.GONE
        val inflater = LayoutInflater.from(this)
        for (acc in accounts) {
            val row = inflater.inflate(R.layout.item_account, container, false)
            row.findViewById<View>(R.id.acc_color).setBackgroundColor(acc.color)
            // The active account gets two spaces and the "✓ Aktif" label after its display name,
            // and the tests match that exact text.
            row.findViewById<TextView>(R.id.acc_name).text =
                if (acc.id == activeId) "${acc.displayName}  ✓ Aktif" else acc.displayName
            row.findViewById<TextView>(R.id.acc_username).text = "@${acc.username}"
            // A tap only changes the active id in Store and rebuilds every row, so the marker
            // moves to this row.
            row.setOnClickListener {
                Store.setActiveAccountId(this, acc.id)
                renderAccounts()
            }
            container.addView(row)
        }
    }

    private fun onAddAccountClicked() {
        val accounts = Store.loadAccounts(this)
        // Pro users skip the cap. At the cap, a toast explains the limit and Premium opens instead
        // of the dialog, and nothing is added.
        if (!Store.isPro(this) && accounts.size >= Store.FREE_ACCOUNT_LIMIT) {
            Toast.makeText(
                this,
                "Mode Gratis maks ${Store.FREE_ACCOUNT_LIMIT} akun. Aktifkan Premium untuk akun tanpa batas.",
                Toast.LENGTH_LONG
            ).show()
            startActivity(Intent(this, PremiumActivity::class.java))
            return
        }
        val usernameInput = EditText(this).apply { hint = "Username" }
        val nameInput = EditText(this).apply { hint = "Nama tampilan (opsional)" }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(usernameInput)
            addView(nameInput)
        }
        AlertDialog.Builder(this)
            .setTitle("Tambah Akun")
            .setView(form)
            .setPositiveButton("Simpan") { _, _ ->
                val username = usernameInput.text.toString().trim()
                // A blank or all-space username stops here with a toast; the dialog still closes,
                // so the user must tap Tambah again.
                if (username.isEmpty()) {
                    Toast.makeText(this, "Username tidak boleh kosong.", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val id = UUID.randomUUID().toString()
                // The color index uses the count before adding, so the first account gets
                // palette[0] and the sixth wraps back to palette[0]; the list that is extended and
                // saved is the one loaded when the button was tapped.
                accounts.add(
                    Account(
                        id = id,
                        username = username,
                        displayName = nameInput.text.toString().trim().ifEmpty { username },
                        color = Color.parseColor(palette[accounts.size % palette.size]),
                        profileName = "profile_$id",
                    )
                )
                Store.saveAccounts(this, accounts)
                // Only the first account ever added becomes active on its own; later ones wait for
                // a tap on their row.
                if (accounts.size == 1) Store.setActiveAccountId(this, id)
                renderAccounts()
            }
            .setNegativeButton("Batal", null)
            .show()
    }
}

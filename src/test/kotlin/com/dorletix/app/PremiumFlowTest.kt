/*
 * Walks the buyer's Premium flow: choose a package, see the QR and order details, tell the seller,
 * mark the order as paid, enter the activation code or cancel. Each step is checked in three
 * places: the pending order in Store, the payment card on screen and the first row of the history
 * list, which is the newest order.
 */
package com.dorletix.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PremiumFlowTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun PremiumActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun PremiumActivity.historyStatus(i: Int) =
        findViewById<LinearLayout>(R.id.history_container).getChildAt(i).findViewById<TextView>(R.id.pay_status).text.toString()

    /** Opens the Premium screen from the main screen and taps package [index]. */
    private fun order(index: Int): Pair<PremiumActivity, PendingOrder> {
        // The Premium screen is reached the way a user reaches it; the !! fails the test if the
        // package tap created no pending order.
        val main = launch(MainActivity::class.java)
        main.click(R.id.btn_premium)
        val premium = follow(main, PremiumActivity::class.java)
        premium.findViewById<LinearLayout>(R.id.packages_container).getChildAt(index).performClick()
        return premium to Store.pendingOrder(app)!!
    }

    @Test
    fun statusShowsFreeModeAndPremiumUntil() {
        Store.saveAccounts(app, listOf(Account("a", "ani", "ani", 0, "profile_a")))
        // One saved account against the free cap of 3 gives "Terpakai 1/3".
        assertEquals("Mode Gratis — maks 3 akun. Terpakai 1/3 akun.", launch(PremiumActivity::class.java).text(R.id.pro_status_view))
        Store.activatePro(app, 30)
        // Only the prefix is checked, so the date format is free to change.
        assertTrue(launch(PremiumActivity::class.java).text(R.id.pro_status_view).startsWith("★ Premium AKTIF sampai "))
        // Zero days means Premium with no end.
        Store.activatePro(app, 0)
        assertEquals("★ Premium AKTIF — Selamanya.", launch(PremiumActivity::class.java).text(R.id.pro_status_view))
    }

    @Test
    fun packageTapCreatesPendingOrderWithQris() {
        val (screen, o) = order(1)
        // Example: package 1 costs 39,000, so with unique code 257 the total is 39,257, shown in
        // rupiah next to "3 Bulan".
        assertTrue(o.orderId.matches(Regex("IO-\\d{6}")))
        assertTrue(o.uniqueCode in 100..999)
        assertEquals(39_000 + o.uniqueCode, o.total)
        assertTrue(screen.visible(R.id.payment_card))
        assertEquals("${Store.rupiah(o.total)}  •  3 Bulan", screen.text(R.id.pay_amount_view))
        assertEquals("Kode unik: ${o.uniqueCode}", screen.text(R.id.pay_code_view))
        assertEquals("Order ID: ${o.orderId}", screen.text(R.id.pay_order_id_view))
        assertEquals("Status: Menunggu pembayaran", screen.text(R.id.pay_status_view))
        // The QR bitmap is decoded back to text and must equal the owner payload with the order
        // total inserted.
        assertEquals(Qris.buildDynamicPayload(Store.ownerQris(app), o.total), screen.qrText(R.id.qr_view))
        // The order enters the history as soon as it is created, before any payment.
        assertEquals("Menunggu pembayaran", screen.historyStatus(0))
    }

    @Test
    fun whatsAppLinkCarriesOrderOrToastNamesNumber() {
        val (screen, o) = order(0)
        screen.click(R.id.btn_wa)
        // With no app to open the link, the screen falls back to a toast that names the seller's
        // number.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("080000000000"))

        // A fake activity that accepts https VIEW intents lets the second tap actually start the
        // link.
        val wa = ComponentName("wa", "wa.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(wa)
        shadowOf(app.packageManager).addIntentFilterForActivity(wa, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
        })
        screen.click(R.id.btn_wa)
        val link = shadowOf(screen).nextStartedActivity.data!!
        assertEquals("wa.me", link.host)
        // getQueryParameter decodes the text that was encoded into the link.
        val text = link.getQueryParameter("text")!!
        // Package 0 is the monthly package named "Bulanan".
        listOf(o.orderId, "Bulanan", Store.rupiah(o.total), "${o.uniqueCode}").forEach { assertTrue(it, text.contains(it)) }
    }

    @Test
    fun paidMarksOrderWaitingVerification() {
        val (screen, _) = order(0)
        screen.click(R.id.btn_paid)
        assertEquals("Menunggu verifikasi", Store.pendingOrder(app)!!.status)
        assertEquals("Status: Menunggu verifikasi", screen.text(R.id.pay_status_view))
        assertEquals("Menunggu verifikasi", screen.historyStatus(0))
        // Marking as paid opens the code dialog at once and swaps the paid button for the
        // enter-code button.
        assertEquals("Masukkan Kode Aktivasi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertTrue(!screen.visible(R.id.btn_paid) && screen.visible(R.id.btn_enter_code))
    }

    @Test
    fun activationCodeActivatesOnlyWhenRight() {
        val (screen, o) = order(0)
        screen.click(R.id.btn_paid)
        // A code derived from a different order id is refused, and the order stays waiting for
        // verification.
        answerDialog(Activation.activationCode("IO-000000", o.uniqueCode))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kode aktivasi salah"))
        assertEquals(false, Store.isPro(app))
        assertEquals("Menunggu verifikasi", screen.historyStatus(0))

        screen.click(R.id.btn_enter_code)
        // The surrounding spaces are still accepted, so the input is trimmed before it is
        // compared.
        answerDialog(" " + Activation.activationCode(o.orderId, o.uniqueCode) + " ")
        assertTrue(Store.isPro(app))
        val days = (Store.proUntil(app) - System.currentTimeMillis()) / 86_400_000.0
        // Package 0 grants 30 days, checked to within 0.01 day.
        assertEquals(30.0, days, 0.01)
        assertEquals("Aktif", screen.historyStatus(0))
        assertNull(Store.pendingOrder(app))
        assertTrue(!screen.visible(R.id.payment_card))
    }

    @Test
    fun cancelClearsOrderButKeepsHistory() {
        val (screen, _) = order(2)
        screen.click(R.id.btn_cancel_order)
        assertNull(Store.pendingOrder(app))
        assertTrue(!screen.visible(R.id.payment_card))
        assertEquals(1, Store.loadPayments(app).size)
        // Cancelling clears only the pending order; the history row keeps its last status.
        assertEquals("Menunggu pembayaran", screen.historyStatus(0))
    }
}

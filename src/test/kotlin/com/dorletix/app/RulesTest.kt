/*
 * Checks the rules behind the screens directly through their APIs: the QR payload, the tap
 * counter, how long Premium lasts, the order of the payment history and how the seller PIN is
 * stored. Each test starts with empty preferences.
 */
package com.dorletix.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Pins the exact payload for an amount of 15123, so any change to how fields are rewritten or
     * how the CRC is computed shows up here.
     */
    @Test
    fun dynamicQrisDropsOldCrcAndAmountAndAddsNewCrc() {
        // Expected CRC-16/CCITT-FALSE computed apart from the app.
        assertEquals("0002015405151236304FD17", Qris.buildDynamicPayload("000201" + "5403999" + "6304ABCD", 15123))
    }

    @Test
    fun tapRevealNeedsFiveTapsWithinThreeSeconds() {
        TapReveal.reset()
        // The fifth tap, at 3000 ms, is exactly 3 s after the first and still counts, so the
        // window is inclusive.
        assertEquals(listOf(false, false, false, false, true), listOf(0L, 500, 1000, 1500, 3000).map(TapReveal::registerTap))
        // A tap later than 3 s after the first starts a new count.
        val late = listOf(10_000L, 11_000, 12_000, 13_000, 13_001, 13_500, 14_000, 14_500, 15_000)
        // 13001 is 3001 ms after 10000, so the count restarts there, and 13001, 13500, 14000,
        // 14500 and 15000 make the five taps.
        assertEquals(listOf(false, false, false, false, false, false, false, false, true), late.map(TapReveal::registerTap))
    }

    @Test
    fun proLastsItsDaysOrForever() {
        assertFalse(Store.isPro(app))
        Store.activatePro(app, 365)
        // 365 days from now, allowed to be 5 s off for the time taken between the calls.
        assertEquals((System.currentTimeMillis() + 365L * 86_400_000L).toDouble(), Store.proUntil(app).toDouble(), 5_000.0)
        Store.activatePro(app, 0)
        // Zero days stores Long.MAX_VALUE as the end time.
        assertEquals(Long.MAX_VALUE, Store.proUntil(app))
        assertTrue(Store.isPro(app))
    }

    @Test
    fun paymentsComeNewestFirstAndUpdateByOrder() {
        fun rec(order: String, date: Long) = PaymentRecord(order, order, "bulanan", "Bulanan", 15_000, 100, 15_100, date, Store.STATUS_WAIT_PAYMENT)
        Store.addPayment(app, rec("IO-2", 2_000))
        Store.addPayment(app, rec("IO-1", 1_000))
        Store.addPayment(app, rec("IO-3", 3_000))
        // The history is sorted by date with the newest first, not kept in insertion order.
        assertEquals(listOf("IO-3", "IO-2", "IO-1"), Store.loadPayments(app).map { it.orderId })
        Store.updatePaymentStatusByOrder(app, "IO-2", Store.STATUS_ACTIVE)
        // Only IO-2's record, second after sorting, changes status.
        assertEquals(listOf(Store.STATUS_WAIT_PAYMENT, Store.STATUS_ACTIVE, Store.STATUS_WAIT_PAYMENT), Store.loadPayments(app).map { it.status })
    }

    @Test
    fun sellerPinIsStoredAsItsHash() {
        // With no PIN set, even an empty entry is refused.
        assertFalse(Store.checkSellerPin(app, ""))
        Store.setSellerPin(app, "2468")
        val stored = app.getSharedPreferences("dorletix_prefs", Context.MODE_PRIVATE).getString("seller_pin_hash", null)
        // The stored value differs from the PIN itself, yet the right PIN still checks true and a
        // PIN one digit off does not.
        assertNotEquals("2468", stored)
        assertTrue(Store.checkSellerPin(app, "2468"))
        assertFalse(Store.checkSellerPin(app, "2469"))
    }
}

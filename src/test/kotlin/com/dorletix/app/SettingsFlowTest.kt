/*
 * Drives the hidden seller tools on the Settings screen: five taps reveal them, and a PIN is set
 * the first time and then unlocks them. Once unlocked, the seller makes, copies and shares
 * activation codes and changes the owner QRIS payload. Each step is checked against Store, the
 * views, the clipboard, started intents and the buyer's Premium screen.
 */
package com.dorletix.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsFlowTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * TapReveal keeps its tap history between calls, so it is cleared before each test to keep
     * earlier taps from counting toward the five.
     */
    @Before
    fun freshTaps() = TapReveal.reset()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun openSettings(): SettingsActivity {
        val main = launch(MainActivity::class.java)
        main.click(R.id.btn_settings)
        return follow(main, SettingsActivity::class.java)
    }

    /** Reveals the seller area and unlocks (or first sets) the seller PIN. */
    private fun unlockedPanel(pin: String = "1234"): SettingsActivity {
        val s = openSettings()
        // click idles the looper after each tap, and the five taps fall well inside the 3 s
        // window.
        repeat(5) { s.click(R.id.version_view) }
        s.type(R.id.seller_pin_input, pin)
        // The same button sets the PIN when none exists and checks it otherwise.
        s.click(R.id.btn_seller_action)
        return s
    }

    @Test
    fun fiveTapsRevealSellerAreaUntilHidden() {
        val s = openSettings()
        repeat(4) { s.click(R.id.version_view) }
        assertFalse(s.visible(R.id.seller_area))
        s.click(R.id.version_view)
        assertTrue(s.visible(R.id.seller_area))
        // A new Settings screen also shows the area, so the revealed state is kept outside the
        // activity.
        assertTrue(launch(SettingsActivity::class.java).visible(R.id.seller_area))
        s.click(R.id.btn_hide_seller)
        assertFalse(s.visible(R.id.seller_area))
        assertFalse(launch(SettingsActivity::class.java).visible(R.id.seller_area))
    }

    @Test
    fun sellerPinIsMadeCheckedAndReset() {
        // A PIN with a letter is refused, and no PIN is set.
        unlockedPanel("12a4").let {
            assertEquals("PIN harus 4-6 digit angka.", toast())
            assertFalse(it.visible(R.id.seller_panel))
        }
        // No PIN exists yet here, so a six-digit PIN is set and the panel opens at once.
        assertTrue(unlockedPanel("123456").visible(R.id.seller_panel))

        // Now a PIN exists, so a different one is refused and the button reads "Buka Mode
        // Penjual".
        val s = unlockedPanel("654321")
        assertEquals("PIN salah.", toast())
        assertFalse(s.visible(R.id.seller_panel))
        assertEquals("Buka Mode Penjual", s.findViewById<Button>(R.id.btn_seller_action).text.toString())
        s.type(R.id.seller_pin_input, "123456")
        s.click(R.id.btn_seller_action)
        assertTrue(s.visible(R.id.seller_panel))

        s.click(R.id.btn_seller_reset)
        // Reset asks for confirmation; answerDialog with no texts only presses the positive
        // button.
        answerDialog()
        assertFalse(Store.hasSellerPin(app))
        assertFalse(s.visible(R.id.seller_panel))
        assertTrue(s.visible(R.id.seller_pin_input))
        assertEquals("Atur PIN Penjual", s.findViewById<Button>(R.id.btn_seller_action).text.toString())
    }

    @Test
    fun activationCodeIsMadeCopiedAndShared() {
        val s = unlockedPanel()
        s.click(R.id.btn_make_activation)
        // An empty order id is refused before the unique code is looked at.
        assertTrue(toast().startsWith("Isi Order ID"))
        s.type(R.id.seller_order_input, " io-482913 ")
        // Two digits are refused, since the unique code must have exactly three.
        s.type(R.id.seller_code_input, "99")
        s.click(R.id.btn_make_activation)
        assertEquals("Kode unik harus 3 digit angka.", toast())
        assertFalse(s.visible(R.id.activation_result_view))

        s.type(R.id.seller_code_input, "512")
        s.click(R.id.btn_make_activation)
        // The expected code uses the trimmed, upper-case order id, so the screen trims and
        // capitalizes the typed " io-482913 " before deriving the six-digit code.
        val code = Activation.activationCode("IO-482913", 512)
        assertTrue(code.matches(Regex("\\d{6}")))
        assertEquals("Kode aktivasi untuk IO-482913:\n$code", s.findViewById<TextView>(R.id.activation_result_view).text.toString())

        s.click(R.id.btn_copy_activation)
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The clipboard gets the bare code without the order id.
        assertEquals(code, clip.getItemAt(0).text.toString())

        s.click(R.id.btn_share_activation)
        val chooser = shadowOf(s).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Sharing goes through a chooser that wraps a send intent whose text holds "IO-482913: "
        // followed by the code.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("IO-482913: $code"))
    }

    @Test
    fun ownerQrisIsSavedUsedByBuyersAndReset() {
        val s = unlockedPanel()
        val default = Store.ownerQris(app)
        // A blank entry and a short number are both refused, and the stored payload stays as it
        // was.
        for (bad in listOf(" ", "12345")) {
            s.type(R.id.owner_qris_input, bad)
            s.click(R.id.btn_save_qris)
            assertEquals(default, Store.ownerQris(app))
        }
        s.type(R.id.owner_qris_input, Qris.DEFAULT_OWNER_QRIS_PAYLOAD)
        s.click(R.id.btn_save_qris)
        assertEquals(Qris.DEFAULT_OWNER_QRIS_PAYLOAD, Store.ownerQris(app))

        // A buyer's Premium screen then builds its QR from the payload the seller saved.
        val premium = launch(PremiumActivity::class.java)
        premium.findViewById<LinearLayout>(R.id.packages_container).getChildAt(0).performClick()
        val total = Store.pendingOrder(app)!!.total
        assertEquals(Qris.buildDynamicPayload(Qris.DEFAULT_OWNER_QRIS_PAYLOAD, total), premium.qrText(R.id.qr_view))

        // Reset restores the default both in Store and in the input field.
        s.click(R.id.btn_reset_qris)
        assertEquals(default, Store.ownerQris(app))
        assertEquals(default, s.findViewById<EditText>(R.id.owner_qris_input).text.toString())
    }
}

/*
 * Drives the splash and the main screen through real clicks, dialogs and the main looper, then
 * checks both the views and what Store saved. Each test starts from empty app storage, which the
 * first checks of the account test rely on.
 */
package com.dorletix.app

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainFlowTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun splashOpensMainAfterDelay() {
        val splash = launch(SplashActivity::class.java)
        // 1100 ms is too early and 1300 ms in total is late enough, so the splash delay lies
        // between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertFalse(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(splash.isFinishing)
        follow(splash, MainActivity::class.java)
    }

    private fun MainActivity.rows() = findViewById<LinearLayout>(R.id.accounts_container)
    private fun MainActivity.rowText(i: Int, id: Int) = rows().getChildAt(i).findViewById<TextView>(id).text.toString()

    @Test
    fun accountsAreAddedChosenAndLimitedInFreeMode() {
        val main = launch(MainActivity::class.java)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.accounts_empty_view).visibility)

        main.click(R.id.btn_add_account)
        answerDialog("", "")
        assertEquals("Username tidak boleh kosong.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, Store.loadAccounts(app).size)

        // Each tap opens a new dialog, and answerDialog fills whichever dialog is the latest.
        main.click(R.id.btn_add_account); answerDialog("ani", "")
        main.click(R.id.btn_add_account); answerDialog("budi", "Budi S")
        main.click(R.id.btn_add_account); answerDialog("cici", "")
        val accounts = Store.loadAccounts(app)
        // An empty display name falls back to the username.
        assertEquals(listOf("ani", "Budi S", "cici"), accounts.map { it.displayName })
        // The first three accounts take three different palette colors.
        assertEquals(3, accounts.map { it.color }.toSet().size)
        assertEquals(accounts[0].id, Store.activeAccountId(app))
        // The first account became active without a tap.
        assertEquals("ani  ✓ Aktif", main.rowText(0, R.id.acc_name))
        assertEquals("@budi", main.rowText(1, R.id.acc_username))

        // Tapping the second row moves the active mark from "ani" to "Budi S".
        main.rows().getChildAt(1).performClick()
        assertEquals(accounts[1].id, Store.activeAccount(app)!!.id)
        assertEquals("Budi S  ✓ Aktif", main.rowText(1, R.id.acc_name))
        assertEquals("ani", main.rowText(0, R.id.acc_name))

        // A fourth account in free mode is refused before any dialog opens, and the Premium screen
        // is started instead.
        main.click(R.id.btn_add_account)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("maks 3 akun"))
        follow(main, PremiumActivity::class.java)
        assertEquals(3, Store.loadAccounts(app).size)

        // With Premium active, the cap no longer applies and the fourth row appears.
        Store.activatePro(app, 30)
        main.click(R.id.btn_add_account); answerDialog("dedi", "")
        assertEquals(4, main.rows().childCount)
    }

    @Test
    fun buttonsOpenPremiumAndSettings() {
        val main = launch(MainActivity::class.java)
        main.click(R.id.btn_premium)
        follow(main, PremiumActivity::class.java)
        main.click(R.id.btn_settings)
        follow(main, SettingsActivity::class.java)
    }
}

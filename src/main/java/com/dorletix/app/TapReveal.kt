package com.dorletix.app

/**
 * Logika ketuk N-kali untuk membuka area tersembunyi:
 * REQUIRED_TAPS ketukan dalam WINDOW_MS sejak ketukan pertama.
 */
object TapReveal {
    const val REQUIRED_TAPS = 5
    const val WINDOW_MS = 3000L

    private var taps = 0
    private var firstTapMs = 0L

    /** Daftarkan satu ketukan; true = capaian sudah terpenuhi (ketukan direset). */
    fun registerTap(nowMs: Long): Boolean {
        // A first tap, or a tap more than WINDOW_MS after the first one, starts a new count at 1.
        // Taps at 0, 500, 1000, 1500 and 2000 ms unlock.
        if (taps == 0 || nowMs - firstTapMs > WINDOW_MS) {
            taps = 1
            firstTapMs = nowMs
            return false
        }
        taps++
        if (taps >= REQUIRED_TAPS) {
            taps = 0
            firstTapMs = 0L
            return true
        }
        return false
    }

    fun reset() {
        taps = 0
        firstTapMs = 0L
    }
}

package com.dorletix.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Test helpers: follow the app's own intents and answer its dialogs. */
fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(cls, intent).setup().get()

/** Opens the screen that [from] just started, checking it is [cls]. */
fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(cls.name, intent.component!!.className)
    return launch(cls, intent)
}

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/** Types [texts] into the EditTexts of the latest dialog and presses its positive button. */
fun answerDialog(vararg texts: String) {
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    val view = shadowOf(dialog).view
    val fields = if (view is ViewGroup) (0 until view.childCount).map { view.getChildAt(it) } else listOfNotNull(view)
    texts.forEachIndexed { i, t -> (fields[i] as EditText).setText(t) }
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Reads back the text of the QR code shown in [id]. */
fun Activity.qrText(id: Int): String {
    val bmp = (findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap
    val px = IntArray(bmp.width * bmp.height)
    bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
    val source = RGBLuminanceSource(bmp.width, bmp.height, px)
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.PURE_BARCODE to true)).text
}

/*
 * Drives the name card screen opened from the Settings page against a TestServer rule. What the
 * screen shows and hands to other apps is compared with the server's own qr_code answer for the
 * same session. Saving must write the QR to external storage only when the storage permission is
 * granted. An @After step gives requests still in flight time to reach the server before the rule
 * stops it.
 */
package my.com.fendatra.sales_assistant

import android.Manifest
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.Settings.NameCard.NameCard
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NameCardTest {

    @get:Rule
    val server = TestServer()

    /** Lets the requests still on their way reach the server before it stops. */
    @After
    fun settle() = repeat(10) { waitUntil { true }; Thread.sleep(30) }

    /**
     * The test asserts that this file is absent before saving, so a non-empty file afterwards can
     * only come from that tap.
     */
    private val saved get() = File(Environment.getExternalStorageDirectory(), "sales_assistant/NameCard_ImageFromAndroid.jpg")

    /** Signed in, the drawer's Settings page loaded, then its "name card" row: the name card screen with its QR shown. */
    private fun openNameCard(): NameCard {
        val main = openSettings(server)
        main.findViewById<View>(R.id.setting_name_card).performClick()
        // The Settings row starts NameCard for a result, so the screen is built from that intent;
        // the tests then wait for its frame to become visible before checking anything.
        val card = Robolectric.buildActivity(NameCard::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        waitUntil { card.findViewById<View>(R.id.name_card_frame).visibility == View.VISIBLE }
        return card
    }

    /**
     * Fetches the server's answer directly, so the url, share wording and link the screen uses can
     * be compared with it.
     */
    private fun qrAnswer(): JSONObject = server.post("sales_person/name_card/qr_code", "device_id" to PublicFun.device_id,
        "token" to PublicFun.token).getJSONObject("data")

    @Test
    fun nameCardShowsMeAndTheServersQrAndSavesTheQrToThePhone() {
        val card = openNameCard()
        assertEquals("Aina Rahman", card.findViewById<TextView>(R.id.name_card_name).text.toString())
        assertEquals("Senior Sales Executive", card.findViewById<TextView>(R.id.name_card_position).text.toString())
        val picture = card.findViewById<ImageView>(R.id.name_card_picture)
        val qr = card.findViewById<ImageView>(R.id.name_card_qr)
        waitUntil { picture.drawable is BitmapDrawable && qr.drawable is BitmapDrawable }
        assertEquals(qrAnswer().getString("url"), card.qr_url)

        shadowOf(card.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertFalse(saved.exists())
        card.findViewById<View>(R.id.name_card_save_button).performClick()
        // The save ends with a Done toast, so that toast marks when the file can be checked.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Done" }
        assertTrue(saved.length() > 0)
    }

    @Test
    fun savingWithoutTheStoragePermissionAsksForItAndWritesNothing() {
        val card = openNameCard()
        card.findViewById<View>(R.id.name_card_save_button).performClick()
        assertEquals("We need permissions to proceed.!", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(card).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        // Gives work that the tap may have started a chance to run before the missing file is
        // checked.
        waitUntil { true }
        assertFalse(saved.exists())
    }

    @Test
    fun shareOffersTheServersWordingAndOpenInBrowserViewsTheServersLink() {
        val card = openNameCard()
        shadowOf(card.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val answer = qrAnswer()

        card.findViewById<View>(R.id.name_card_share_button).performClick()
        val chooser = shadowOf(card).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share Name Card", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The share intent sits inside the chooser as its EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(answer.getString("share_wordings"), share.getStringExtra(Intent.EXTRA_TEXT))

        card.findViewById<View>(R.id.name_card_open_in_browser).performClick()
        val view = shadowOf(card).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(answer.getString("link"), view.dataString)
    }

    @Test
    fun openedOfflineTheNameCardStaysAndBackLeavesIt() {
        val main = openSettings(server)
        main.findViewById<View>(R.id.setting_name_card).performClick()
        // offline() comes after the Settings row was tapped but before NameCard is built, so only
        // the name card's own requests are made offline.
        offline()
        val card = Robolectric.buildActivity(NameCard::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        letTheRequestsEnd()
        assertFalse(card.isFinishing)
        card.findViewById<View>(R.id.action_bar_back).performClick()
        assertTrue(card.isFinishing)
    }
}

/*
 * Exercises the Settings page of MainActivity against TestServer. openSettings reaches it the way
 * a user would: it signs in, starts MainActivity as Login does, waits for the start requests and
 * then picks Settings from the drawer. The tests drive the page's switches, the change-password
 * dialog, the picture upload through BrowsePicForOne, EditProfile and Addresses. They check both
 * what the page shows and what the server stored, by posting to the server directly with the app's
 * own PublicFun token. server.log shows that a refused form sent nothing. Other tests cut the
 * network with offline() or end the session, and check that pages stay open or end at Login.
 */
package my.com.fendatra.sales_assistant

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import my.com.fendatra.sales_assistant.General.BrowsePicForOne
import my.com.fendatra.sales_assistant.General.Login
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.Settings.Address.Addresses
import my.com.fendatra.sales_assistant.Settings.EditProfile.EditProfile
import my.com.fendatra.sales_assistant.Settings.Setting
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Signed in as Login leaves the app, MainActivity started as Login starts it, then the drawer's Settings page. */
internal fun openSettings(server: TestServer): MainActivity {
    server.signInApp()
    // The page extra incoming_appointment is the one Login passes, as the QR sign-in test shows.
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("page", "incoming_appointment")
    val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    // The page is ready once its start requests are answered: the drawer header and the filter dialogs.
    waitUntil { main.dialog_company_filter != null && main.dialog_customer_filter != null }
    // The drawer item is passed to onNavigationItemSelected directly rather than tapped, which is
    // the same path the drawer's listener takes.
    main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.menu_settings))
    // The name view exists only once the Settings fragment is inflated, hence the safe calls; a
    // non-empty name means the settings request was answered.
    waitUntil { main.findViewById<TextView>(R.id.setting_sales_person_name)?.text?.isNotEmpty() == true }
    return main
}

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @get:Rule
    val server = TestServer()

    /** Lets the requests still on their way reach the server before it stops. */
    @After
    fun settle() = repeat(10) { waitUntil { true }; Thread.sleep(30) }

    /**
     * The Settings fragment is looked up by tag 7; the cast fails if another fragment holds that
     * tag.
     */
    private fun setting(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("7") as Setting

    /**
     * Reads data.sales_person from the server with the token the app signed in with, so it shows
     * what the app's own saves changed.
     */
    private fun serverSettings(): JSONObject = server.post("sales_person/settings", "device_id" to PublicFun.device_id,
        "token" to PublicFun.token).getJSONObject("data").getJSONObject("sales_person")

    /**
     * Matches the newest toast exactly, so an earlier toast with other text keeps it waiting.
     */
    private fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun settingsShowMeFromTheServerAndSaveTheSwitches() {
        val main = openSettings(server)
        assertEquals("Aina Rahman", main.findViewById<TextView>(R.id.setting_sales_person_name).text.toString())
        assertEquals("Senior Sales Executive", main.findViewById<TextView>(R.id.setting_sales_person_position).text.toString())
        val picture = main.findViewById<ImageView>(R.id.setting_profile_picture)
        waitUntil { (picture.drawable as? BitmapDrawable)?.bitmap?.width == 96 } // the server's placeholder picture
        val notification = main.findViewById<Switch>(R.id.setting_receive_notification)
        val reminder = main.findViewById<Switch>(R.id.setting_reminder)
        // Both switches start on, so each click below turns one off.
        assertTrue(notification.isChecked && reminder.isChecked)

        notification.performClick()
        reminder.performClick()
        main.findViewById<Button>(R.id.setting_save).performClick()
        waitForToast("Setting Updated")
        assertEquals(0, serverSettings().getInt("receive_notification"))
        // Turning the reminder off stores daily_remind_at as 0, just as the notification switch
        // stores 0.
        assertEquals(0, serverSettings().getInt("daily_remind_at"))
    }

    @Test
    fun changePasswordThenTheNextSignInTakesTheNewOne() {
        val main = openSettings(server)
        main.findViewById<View>(R.id.setting_change_password).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.change_password_old).setText("aina1234")
        dialog.findViewById<EditText>(R.id.change_password_new).setText("fresh5678")
        dialog.findViewById<EditText>(R.id.change_password_confirm).setText("fresh5678")
        dialog.findViewById<Button>(R.id.change_password_submit).performClick()
        waitForToast("Success")
        // The dialog closes only on success; the wrong-old-password test checks that it stays open
        // otherwise.
        assertFalse(dialog.isShowing)
        // Status 0 for the old password proves the change reached the server.
        assertEquals(0, server.post("sales_person/login", "company_code" to "FDT001", "email" to "aina@example.com",
            "password" to "aina1234", "device_id" to PublicFun.device_id, "device_type" to "2").getInt("status"))
        // Signing in with fresh5678 through the helper checks that the new password is the one now
        // in use.
        server.signIn(password = "fresh5678")
    }

    @Test
    fun changePasswordRefusesBlankFieldsAndAMismatchWithoutSending() {
        val main = openSettings(server)
        main.findViewById<View>(R.id.setting_change_password).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val submit = dialog.findViewById<Button>(R.id.change_password_submit)
        // With all three fields empty, one submit marks every field with Please Fill Up.
        submit.performClick()
        for (id in listOf(R.id.change_password_old, R.id.change_password_new, R.id.change_password_confirm)) {
            assertEquals("Please Fill Up", dialog.findViewById<EditText>(id).error)
        }
        dialog.findViewById<EditText>(R.id.change_password_old).setText("aina1234")
        dialog.findViewById<EditText>(R.id.change_password_new).setText("fresh5678")
        dialog.findViewById<EditText>(R.id.change_password_confirm).setText("fresh9999")
        submit.performClick()
        assertEquals("Password Not Match As New Password", dialog.findViewById<EditText>(R.id.change_password_confirm).error)
        // The mismatch both marks the confirm field and shows a generic toast.
        assertEquals("Something Wrong, Please Try Again!", ShadowToast.getTextOfLatestToast())
        // One waitUntil pass lets any queued work run, so a request, had it been sent, would show
        // in the log below.
        waitUntil { true }
        assertFalse(server.log.contains("change_password"))
    }

    @Test
    fun changePasswordWithAWrongOldPasswordShowsTheServersMessage() {
        val main = openSettings(server)
        main.findViewById<View>(R.id.setting_change_password).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.change_password_old).setText("guess1234")
        dialog.findViewById<EditText>(R.id.change_password_new).setText("fresh5678")
        dialog.findViewById<EditText>(R.id.change_password_confirm).setText("fresh5678")
        dialog.findViewById<Button>(R.id.change_password_submit).performClick()
        waitForToast("The old password is wrong")
        // The dialog stays open on the server's refusal so the user can correct the old password.
        assertTrue(dialog.isShowing)
        // The default password still signs in, so the refused change altered nothing.
        server.signIn()
    }

    /** Picks a 40x30 picture through the upload dialog: BrowsePicForOne opens and hands back its path. */
    private fun pickPicture(main: MainActivity) {
        main.findViewById<View>(R.id.setting_profile_picture).performClick()
        // The Setting fragment owns the upload dialog; its upload_image_profile_picture button
        // starts BrowsePicForOne for a result.
        setting(main).dialog_profile_picture!!.findViewById<View>(R.id.upload_image_profile_picture).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(BrowsePicForOne::class.java.name, started.intent.component!!.className)
        val file = File(main.cacheDir, "me.jpg")
        // A 40x30 picture differs from the server's 96-wide placeholder, so the later width check
        // can tell the two apart.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // BrowsePicForOne returns the picked file's path under getCategory_Pic.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("getCategory_Pic", file.path))
    }

    @Test
    fun changedProfilePictureIsTheServersNewPictureOnTheSettingsPage() {
        val main = openSettings(server)
        pickPicture(main)
        setting(main).dialog_profile_picture!!.findViewById<Button>(R.id.upload_image_upload).performClick()
        waitForToast("Success")
        val stored = serverSettings().getString("profile")
        // The server keeps the upload under /files/profile_, so the stored value is a new path and
        // not the placeholder.
        assertTrue(stored.contains("/files/profile_"))
        // Setting.sales_person_image is static, so it is awaited until the page has taken the
        // server's new path.
        waitUntil { Setting.sales_person_image == stored }
        val picture = main.findViewById<ImageView>(R.id.setting_profile_picture)
        // A width of 40 means the page now shows the uploaded picture fetched back from the
        // server.
        waitUntil { (picture.drawable as? BitmapDrawable)?.bitmap?.width == 40 }
    }

    @Test
    fun aFailedUploadClosesTheLoadingWindow() {
        val main = openSettings(server)
        pickPicture(main)
        offline()
        setting(main).dialog_profile_picture!!.findViewById<Button>(R.id.upload_image_upload).performClick()
        // The upload fails offline; the toast is shown and the loading window must not be left
        // open.
        waitForToast("Something Goes Wrong, Please Try Again!")
        assertFalse(setting(main).loadingDialog!!.isShowing)
    }

    @Test
    fun editedNameShowsOnTheSettingsPageAndOnTheServer() {
        val main = openSettings(server)
        // Edit profile is an options-menu item of MainActivity, so it is selected through
        // main_menu.
        main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_setting_edit_profile))
        val started = shadowOf(main).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(EditProfile::class.java, started.intent).setup().get()
        edit.findViewById<EditText>(R.id.edit_profile_first_name).setText("Aina")
        edit.findViewById<EditText>(R.id.edit_profile_last_name).setText("Rahim")
        // action_bar_menu1 is EditProfile's save action; the activity finishes once the server
        // accepts the edit.
        edit.findViewById<View>(R.id.action_bar_menu1).performClick()
        waitUntil { edit.isFinishing }
        // EditProfile's result is passed back by hand, which is when MainActivity shows the toast
        // and the new name.
        shadowOf(main).receiveResult(started.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertEquals("Profile Edited", ShadowToast.getTextOfLatestToast())
        assertEquals("Aina Rahim", main.findViewById<TextView>(R.id.setting_sales_person_name).text.toString())
        assertEquals("Aina Rahim", serverSettings().getString("name"))
    }

    @Test
    fun editProfileWithABlankFieldSendsNothing() {
        val main = openSettings(server)
        main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_setting_edit_profile))
        val edit = Robolectric.buildActivity(EditProfile::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        edit.findViewById<EditText>(R.id.edit_profile_first_name).setText("Aina")
        // A single space counts as blank: the form refuses it, and no profile/update request is
        // logged.
        edit.findViewById<EditText>(R.id.edit_profile_last_name).setText(" ")
        edit.findViewById<View>(R.id.action_bar_menu1).performClick()
        waitUntil { true }
        assertEquals("Please Fill Up", edit.findViewById<EditText>(R.id.edit_profile_last_name).error)
        assertFalse(edit.isFinishing)
        assertFalse(server.log.contains("profile/update"))
        assertEquals("Aina Rahman", serverSettings().getString("name"))
    }

    @Test
    fun myAddressFromTheServerIsSavedAgainWithItsChanges() {
        val main = openSettings(server)
        main.findViewById<View>(R.id.setting_addresses).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(Addresses::class.java.name, started.intent.component!!.className)
        val page = Robolectric.buildActivity(Addresses::class.java, started.intent).setup().get()
        val city = page.findViewById<EditText>(R.id.addresses_city)
        // The address arrives asynchronously; a filled city means the fields were loaded from the
        // server.
        waitUntil { city.text.isNotEmpty() }
        // Reads the text of a spinner's selected row through its spinner_status view, since the
        // spinners hold custom rows.
        fun chosen(id: Int) = page.findViewById<Spinner>(id).selectedView.findViewById<TextView>(R.id.spinner_status).text.toString()
        assertEquals("Malaysia", chosen(R.id.addresses_country))
        assertEquals("Selangor", chosen(R.id.addresses_state))
        assertEquals("12 Jalan SS2/24", page.findViewById<EditText>(R.id.addresses_street_1).text.toString())
        assertEquals("Petaling Jaya", city.text.toString())
        assertEquals("47300", page.findViewById<EditText>(R.id.addresses_postcode).text.toString())

        // Position 2 of the state list is Penang; the next line waits until the spinner shows it.
        page.findViewById<Spinner>(R.id.addresses_state).setSelection(2)
        waitUntil { chosen(R.id.addresses_state) == "Penang" }
        page.findViewById<EditText>(R.id.addresses_street_2).setText("Level 3")
        city.setText("George Town")
        page.findViewById<Button>(R.id.addresses_confirm).performClick()
        waitForToast("Address Updated")
        assertTrue(page.isFinishing)
        val address = server.post("sales_person/address", "device_id" to PublicFun.device_id, "token" to PublicFun.token)
            .getJSONObject("data").getJSONObject("address")
        // Penang at position 2 is stored as state_id 3, country_id stays 1, and the unchanged
        // street1 and postcode are sent again with the edited fields.
        assertEquals(listOf("1", "3", "12 Jalan SS2/24", "Level 3", "George Town", "47300"),
            listOf("country_id", "state_id", "street1", "street2", "city", "postcode").map { address.getString(it) })
    }

    @Test
    fun anExpiredSessionOnTheSettingsPageEndsAtLogin() {
        val main = openSettings(server)
        // Logging out through the server alone ends the token the app still holds.
        server.post("sales_person/logout", "device_id" to PublicFun.device_id, "token" to PublicFun.token)
        main.findViewById<Button>(R.id.setting_save).performClick()
        // Saving with the ended token makes the page start Login and finish MainActivity.
        waitUntil { shadowOf(main).nextStartedActivity?.component?.className == Login::class.java.name }
        assertTrue(main.isFinishing)
    }

    @Test
    fun offlineTheSettingsPageOpensAndSavingKeepsIt() {
        server.signInApp()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("page", "incoming_appointment")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The start requests are answered before going offline, so only the Settings request
        // fails.
        waitUntil { main.dialog_company_filter != null && main.dialog_customer_filter != null }
        offline()
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.menu_settings))
        letTheRequestsEnd()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.setting_sv).visibility)
        // Offline the page still shows its scroll view and hides its progress bar instead of
        // spinning on.
        assertEquals(View.GONE, main.findViewById<View>(R.id.setting_pb).visibility)
        main.findViewById<Button>(R.id.setting_save).performClick()
        letTheRequestsEnd()
        // A failed save hides its loading window and leaves MainActivity running.
        assertFalse(setting(main).loadingDialog!!.isShowing)
        assertFalse(main.isFinishing)
    }

    @Test
    fun offlineMyAddressAndEditProfileStayOpen() {
        val main = openSettings(server)
        main.findViewById<View>(R.id.setting_addresses).performClick()
        val toAddresses = shadowOf(main).nextStartedActivityForResult.intent
        val page = Robolectric.buildActivity(Addresses::class.java, toAddresses).setup().get()
        waitUntil { page.findViewById<EditText>(R.id.addresses_city).text.isNotEmpty() }
        offline()
        page.findViewById<Button>(R.id.addresses_confirm).performClick()
        letTheRequestsEnd()
        // A failed address save leaves the page open for another try.
        assertFalse(page.isFinishing)
        // Opening Addresses again while offline also keeps the page open, even though its load
        // fails.
        val again = Robolectric.buildActivity(Addresses::class.java, toAddresses).setup().get()
        letTheRequestsEnd()
        assertFalse(again.isFinishing)

        main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_setting_edit_profile))
        val edit = Robolectric.buildActivity(EditProfile::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        edit.findViewById<EditText>(R.id.edit_profile_first_name).setText("Aina")
        edit.findViewById<EditText>(R.id.edit_profile_last_name).setText("Rahim")
        edit.findViewById<View>(R.id.action_bar_menu1).performClick()
        letTheRequestsEnd()
        // A failed profile save leaves EditProfile open with its input.
        assertFalse(edit.isFinishing)
    }
}

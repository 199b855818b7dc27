/*
 * Drives the two ways into the app from Login: typing company code, e-mail and password, and
 * scanning a sign-in QR code. The first test checks that a refused password leaves Login as it
 * was. The second follows the QR path end to end. Login starts QRCodeLogin for a result, and the
 * scanner's onQRCodeRead is called by hand with each code. The saved token is checked against
 * TestServer, and the result handed back to Login makes it start MainActivity.
 */
package my.com.fendatra.sales_assistant

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Camera
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import my.com.fendatra.sales_assistant.General.Login
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.QRCodeLogin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QRCodeSignInTest {

    @get:Rule
    val server = TestServer()

    @Test
    fun wrongPasswordShowsTheServersMessageAndStaysOnLogin() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<EditText>(R.id.login_company_code).setText("FDT001")
        login.findViewById<EditText>(R.id.login_email).setText("aina@example.com")
        login.findViewById<EditText>(R.id.login_password).setText("wrong-password")
        login.findViewById<Button>(R.id.login_sign_in_button).performClick()
        // The sign-in answer arrives asynchronously, so the toast is awaited before its text is
        // compared with the server's message.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, login.findViewById<Button>(R.id.login_sign_in_button).visibility)
        assertFalse(login.isFinishing)
        // The sign-in button is visible again, Login is not finishing and no activity was started,
        // so a failed sign-in leaves the user free to try again.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun scannedCodeSignsInAfterARefusedOneAndLoginOpensMainActivity() {
        // The device's camera: a back camera, with the permission granted.
        val app = RuntimeEnvironment.getApplication()
        // Without the camera feature, a back camera entry and the granted permission, Login would
        // not start the scanner on the tap below.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<View>(R.id.login_qr_code_drawable).performClick()
        val scan = shadowOf(login).nextStartedActivityForResult
        assertEquals(QRCodeLogin::class.java.name, scan.intent.component!!.className)
        // The request code tells Login's onActivityResult that the result comes from the scanner.
        assertEquals(PublicFun.QR_LOGIN_INTENT, scan.requestCode)
        val qr = Robolectric.buildActivity(QRCodeLogin::class.java, scan.intent).setup().get()

        // The scanner hands each read code to its listener.
        qr.onQRCodeRead("SOME-OTHER-CODE", null)
        // A code not shaped as a sign-in code is rejected with a toast, and the scanner stays open
        // for another read.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("This QR code is not a sign-in code", ShadowToast.getTextOfLatestToast())
        assertFalse(qr.isFinishing)

        // Off the network the read fails, and the scanner takes the next one.
        offline()
        qr.onQRCodeRead("SA-LOGIN-AINA-7F3K", null)
        // letTheRequestsEnd lets the failed request finish; the scanner must still be open
        // afterwards.
        letTheRequestsEnd()
        assertFalse(qr.isFinishing)
        // online() undoes offline(), so the same code can be read again and succeed.
        server.online()

        qr.onQRCodeRead("SA-LOGIN-AINA-7F3K", null)
        // On success the scanner finishes with RESULT_OK once the server's reply is handled.
        waitUntil { qr.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(qr).resultCode)
        // The token from the QR sign-in is stored under token in the default shared preferences.
        val token = PreferenceManager.getDefaultSharedPreferences(qr).getString("token", null)!!
        // A status of 1 from left-menu with this token proves the server accepts the session the
        // scan created.
        assertEquals(1, server.post("sales_person/left-menu", "device_id" to PublicFun.device_id, "token" to token).getInt("status"))

        // Handing QRCodeLogin's result to Login is what makes Login open MainActivity on the
        // incoming_appointment page.
        shadowOf(login).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(qr).resultIntent)
        val main = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("incoming_appointment", main.getStringExtra("page"))
    }
}

/*
 * Walks the forgotten-password flow under Robolectric against a TestServer: Login's link opens
 * ForgetPassword, the company code and email request a six-digit code, the code sheet takes it and
 * opens the new-password sheet. The code is read from the server's output, so tests use the real
 * mailed code. Tests cover rejected passwords, a wrong code and going offline at each sheet.
 */
package my.com.fendatra.sales_assistant

import android.widget.Button
import android.widget.EditText
import my.com.fendatra.sales_assistant.General.ForgetPassword
import my.com.fendatra.sales_assistant.General.Login
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ForgetPasswordTest {

    @get:Rule
    val server = TestServer()

    /** From Login's link to the code sheet, the code asked for daniel@example.com. */
    private fun askForCode(): Pair<ForgetPassword, String> {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<android.view.View>(R.id.login_forget_password).performClick()
        val intent = shadowOf(login).nextStartedActivity
        val forget = Robolectric.buildActivity(ForgetPassword::class.java, intent).setup().get()
        forget.findViewById<EditText>(R.id.forget_company_code).setText("FDT001")
        forget.findViewById<EditText>(R.id.forget_email).setText("daniel@example.com")
        forget.findViewById<Button>(R.id.forget_confirm_button).performClick()
        waitUntil { forget.dialog_reset_code!!.isShowing }
        assertEquals("A 6-digit code has been sent to daniel@example.com", ShadowToast.getTextOfLatestToast())
        // The code is taken from the server's output line for this email, six digits.
        val code = Regex("RESET-CODE daniel@example.com (\\d{6})").find(server.output)!!.groupValues[1]
        return forget to code
    }

    private fun enterCode(forget: ForgetPassword, code: String) {
        // One digit goes into each of the six code boxes, in order.
        listOf(forget.code_1, forget.code_2, forget.code_3, forget.code_4, forget.code_5, forget.code_6)
            .forEachIndexed { i, box -> box!!.setText(code[i].toString()) }
        forget.dialog_reset_code!!.findViewById<Button>(R.id.forget_confirm_button)!!.performClick()
    }

    @Test
    fun resetWithTheMailedCodeThenSignInWithTheNewPassword() {
        val (forget, code) = askForCode()
        enterCode(forget, code)
        waitUntil { forget.dialog_reset_password?.isShowing == true }
        val sheet = forget.dialog_reset_password!!
        val newPw = sheet.findViewById<EditText>(R.id.reset_pw_new_pw)!!
        val again = sheet.findViewById<EditText>(R.id.reset_pw_enter_again)!!
        // Three refused pairs: both blank, both too short, and a mismatch; each sets an error on
        // the given field.
        for ((a, b, field) in listOf(Triple("", "", newPw), Triple("abc", "abc", newPw), Triple("daniel999", "daniel998", again))) {
            newPw.setText(a)
            again.setText(b)
            // Errors are cleared each round so the assertion sees only this attempt's error.
            newPw.error = null
            again.error = null
            sheet.findViewById<Button>(R.id.reset_pw_reset_pw)!!.performClick()
            assertEquals("Something went wrong, please try again", ShadowToast.getTextOfLatestToast())
            assertTrue(field.error != null)
        }
        assertEquals("Different With New Password", again.error.toString())
        // None of the refused tries reached the server.
        assertFalse(server.log.contains("reset-password"))

        newPw.setText("daniel5678")
        again.setText("daniel5678")
        sheet.findViewById<Button>(R.id.reset_pw_reset_pw)!!.performClick()
        waitUntil { forget.isFinishing }
        assertEquals("Password has been reset", ShadowToast.getTextOfLatestToast())
        // The new password is proved by signing in on the server with it.
        assertTrue(server.signIn("daniel@example.com", "daniel5678").isNotEmpty())
    }

    @Test
    fun wrongCodeShowsEachOfTheServersErrors() {
        val (forget, code) = askForCode()
        // Picks a six-digit code that always differs from the mailed one.
        enterCode(forget, if (code == "000000") "111111" else "000000")
        // The first toast is the code-sent message from askForCode; the second is the rejection.
        waitUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals("The code is wrong or has expired", ShadowToast.getTextOfLatestToast())
        assertTrue(forget.dialog_reset_code!!.isShowing)
    }

    @Test
    fun offlineTheCodeAndTheNewPasswordSheetsStayOpen() {
        val (forget, code) = askForCode()
        offline()
        enterCode(forget, code)
        letTheRequestsEnd()
        assertTrue(forget.dialog_reset_code!!.isShowing)
        // Back online, the same code is still accepted after the failed try.
        server.online()
        enterCode(forget, code)
        waitUntil { forget.dialog_reset_password?.isShowing == true }
        val sheet = forget.dialog_reset_password!!
        sheet.findViewById<EditText>(R.id.reset_pw_new_pw)!!.setText("daniel5678")
        sheet.findViewById<EditText>(R.id.reset_pw_enter_again)!!.setText("daniel5678")
        offline()
        sheet.findViewById<Button>(R.id.reset_pw_reset_pw)!!.performClick()
        letTheRequestsEnd()
        assertTrue(sheet.isShowing)
        assertFalse(forget.isFinishing)
    }
}

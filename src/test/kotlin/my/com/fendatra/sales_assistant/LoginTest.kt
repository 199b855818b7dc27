package my.com.fendatra.sales_assistant

import android.widget.Button
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import my.com.fendatra.sales_assistant.General.Login
import my.com.fendatra.sales_assistant.General.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @get:Rule
    val server = TestServer()

    @Test
    fun signInWithEveryFieldEmptyMarksEachFieldAndSendsNothing() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<Button>(R.id.login_sign_in_button).performClick()
        Thread.sleep(300)
        for (id in listOf(R.id.login_company_code_til, R.id.login_email_til, R.id.login_password_til)) {
            assertEquals("Required To Proceed", login.findViewById<TextInputLayout>(id).error)
        }
        assertFalse(server.log.contains("POST"))
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
